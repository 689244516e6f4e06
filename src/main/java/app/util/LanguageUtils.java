/*
 * Stores a chosen UI language as an index in the "_pref_info" preferences and turns that index
 * into a Locale, which is then pushed into the process defaults and a Context's resources. The
 * languageNames entries and the getLocaleByIndex cases share the same 0–21 ordering. A position
 * shown in a picker can therefore be saved with saveLanguage, read back with getSavedLanguage and
 * passed to setLanguage. Any index outside that range, including the -1 returned when nothing was
 * saved, resolves to the device's system locale.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LanguageUtils {

    /**
     * Display names in picker order; position i must stay aligned with case i in getLocaleByIndex,
     * for example 16 is 简体中文 and maps to Locale.SIMPLIFIED_CHINESE.
     */
    public static final String[] languageNames = new String[]{
            "English",
            "Português",
            "Indonesia",
            "Türkçe",
            "हिंदी",
            "Deutsch",
            "Español",
            "Français",
            "Русский",
            "العربية",
            "Italiano",
            "日本語",
            "한국어",
            "فارسی",
            "ไทย",
            "Tiếng Việt",
            "简体中文",
            "繁體中文",
            "Čeština",
            "Polski",
            "Magyar",
            "Nederlands"
    };

    public static int getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("_pref_info", Context.MODE_PRIVATE);
        // Returns -1 when no language was ever saved, and getLocaleByIndex treats that as
        // following the system locale.
        return prefs.getInt("language", -1);
    }


    public static Locale getLocaleByIndex(int index) {
        switch (index) {
            case 0:
                return Locale.ENGLISH;
            case 1:
                return new Locale("pt");
            case 2:
                // "in" is Java's legacy language code for Indonesian.
                return new Locale("in");
            case 3:
                return new Locale("tr");
            case 4:
                return new Locale("hi"); // hindi
            case 5:
                return new Locale("de"); // Deutsch
            case 6:
                return new Locale("es"); // Español
            case 7:
                return new Locale("fr"); // French
            case 8:
                return new Locale("ru"); // Russian
            case 9:
                return new Locale("ar"); // Arabic
            case 10:
                return new Locale("it"); // Italian
            case 11:
                return new Locale("ja"); // Japanese
            case 12:
                return new Locale("ko"); // Korean
            case 13:
                return new Locale("fa"); //Persian
            case 14:
                return new Locale("th"); // Thai
            case 15:
                return new Locale("vi"); // vi
            case 16:
                return Locale.SIMPLIFIED_CHINESE;  // CN Chinese(SIMP)
            case 17:
                return Locale.TRADITIONAL_CHINESE;
            //        繁體中文（TRAD）
            case 18:
                return new Locale("cs"); // Czech
            case 19:
                return new Locale("pl");
            case 20:
                return new Locale("hu");
            case 21:
                return new Locale("nl");
            default:
                // Reads the system-wide configuration rather than the app's, so an override
                // already applied by applyLocale does not feed back into this fallback.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Resources.getSystem().getConfiguration().getLocales().get(0)
                        : Resources.getSystem().getConfiguration().locale;
        }
    }

    public static void saveLanguage(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences("_pref_info", Context.MODE_PRIVATE);
        prefs.edit().putInt("language", index).apply();
    }


    public static void setLanguage(Context context, int index) {
        applyLocale(context, getLocaleByIndex(index));
    }


    public static void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Returns early when the locale already matches, so a repeated call with the same locale
        // touches neither Locale.setDefault nor the resources.
        if (locale.equals(configuration.locale)) return;

        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = new LocaleList(locale);
            LocaleList.setDefault(list);
            configuration.setLocales(list);
        } else {
            configuration.setLocale(locale);
        }

        // Pushes the edited configuration into these Resources so that later string and layout
        // lookups through them use the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


}
