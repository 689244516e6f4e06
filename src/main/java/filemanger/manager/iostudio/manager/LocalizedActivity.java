/*
 * Forces the saved app language onto this activity's resources at several points in its life: on
 * the incoming context in attachBaseContext, on every getResources call, on the override
 * configuration for API 25 and below, and once more through LanguageUtils after creation.
 * Subclasses such as ThemedActivity prepare the configuration and then call up into
 * applyOverrideConfiguration, so the locale is set on top of their changes.
 */
package filemanger.manager.iostudio.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import app.res.AppInitializer;

import java.util.Locale;

import app.util.LanguageUtils;

public abstract class LocalizedActivity extends AppCompatActivity {
    /**
     * Writes the locale into the given configuration; above API 24 it goes through
     * createConfigurationContext on the application context, otherwise the activity's resources
     * are updated in place with their current display metrics.
     */
    private final void applyLocale(Configuration configuration, Locale locale) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.setLocale(locale);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > 24) {
            getApplicationContext().createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        Intrinsics.checkNotNullParameter(overrideConfiguration, "overrideConfiguration");
        if (Build.VERSION.SDK_INT <= 25) {
            Locale locale = LanguageUtils.getLocaleByIndex(LanguageUtils.getSavedLanguage(this));
            Intrinsics.checkNotNullExpressionValue(locale, "getLocale(...)");
            applyLocale(overrideConfiguration, locale);
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void attachBaseContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Resources resources = context.getResources();
        MyApplication.AppHelper appHelper = MyApplication.helper;
        // Runs before super.attachBaseContext so the context the activity wraps already carries
        // the app locale.
        appHelper.applyLocale(resources, appHelper.getApp().getLocale());
        super.attachBaseContext(context);
    }

    @Override
    public Resources getResources() {
        // Reapplied on every lookup rather than once, so every caller of getResources, including
        // applyLocale above, gets resources set to the app locale.
        Resources resources = super.getResources();
        MyApplication.AppHelper appHelper = MyApplication.helper;
        appHelper.applyLocale(resources, appHelper.getApp().getLocale());
        Intrinsics.checkNotNull(resources);
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.initForActivity(this);
        LanguageUtils.setLanguage(getBaseContext(), LanguageUtils.getSavedLanguage(this));
    }
}
