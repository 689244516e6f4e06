/*
 * Builds the AppPrefs that drive the rating dialog from the device locale, application info flags
 * and caller flags. It opens the store page for the app and creates a new RateDialog for each
 * showRate call.
 */
package app.rate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import listener.RateListener;
import app.prefs.AppPrefs;

import files.fileexplorer.filemanager.R;

public class RateHelper {
    /**
     * Package the store intent is restricted to first; openStore drops the restriction if that
     * launch fails.
     */
    public static String storePackage = "com.android.vending";
    AppPrefs config = null;
    /**
     * isPremium is set from the language check and isTrialUsed from the application flag check;
     * RateDialog uses both to choose and mirror its layout.
     */
    public RateHelper(Context context, boolean isUpdate, boolean isBackUp) {
        config = new AppPrefs();
        config.isPremium = isRtlLanguage(context);
        config.isTrialUsed = isPreinstalled(context);
        config.isRestoring = isUpdate;
        config.isLoading = isBackUp;
        // The store page address is built from this app's package name.
        config.pendingSku = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        config.defaultSku = storePackage;
        // Initial title text for the unrated dialog; setTitle can replace it before showRate.
        config.lastSku = context.getResources().getString(R.string.k7);
    }
    /**
     * Tries the restricted intent first, then retries the same URL with no package and
     * FLAG_ACTIVITY_NEW_TASK; if that also fails, the exception is only printed.
     */
    public static void openStore(Context context,AppPrefs config) {
        try {
            Intent storeIntent = new Intent("android.intent.action.VIEW", Uri.parse(config.pendingSku));
            if (!TextUtils.isEmpty(config.defaultSku)) {
                storeIntent.setPackage(config.defaultSku);
            }
            context.startActivity(storeIntent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(config.pendingSku));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    /**
     * Returns true for language codes ar, iw, fa or ur; any exception, such as a null locale,
     * yields false.
     */
    private boolean isRtlLanguage(Context context) {
        try {
            String lowerCase = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            return lowerCase.equals("ar") || lowerCase.equals("iw") || lowerCase.equals("fa") || lowerCase.equals("ur");
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    private boolean isPreinstalled(Context context) {
        return (context.getApplicationInfo().flags & 4194304) == 4194304;
    }
    public void setTitle(String title){
        config.lastSku=title;
    }
    /**
     * Each call builds a new RateDialog, so dialog state is not shared between calls, while the
     * AppPrefs object is.
     */
    public void showRate(Context context, RateListener listener,boolean color) {
        new RateDialog().show(context, config,listener);
    }
}
