/*
 * Static helpers for this Android app: account emails, package and version details, app enabled
 * state, CPU ABI, array shuffling, readable file sizes and image setting that survives running out
 * of memory. The version and package getters share static fields that loadAppInfo fills on first
 * use. If the package lookup fails, those fields stay null and each later call tries the lookup
 * again.
 */
package format2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ImageView;

import filemanger.manager.iostudio.manager.MyApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Stays -1 until loadAppInfo succeeds.
     */
    private static int versionCode = -1;
    private static String versionName;
    private static String packageName;

    /**
     * Keeps only account names that fully match Patterns.EMAIL_ADDRESS. Any exception is printed
     * and the list collected so far is returned, so the result is never null.
     */
    public static List<String> getAccountEmails(Context context) {
        ArrayList<String> arrayList = new ArrayList<>(3);
        Pattern patternEmailAddress = Patterns.EMAIL_ADDRESS;
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (patternEmailAddress.matcher(account.name).matches()) {
                    arrayList.add(account.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public static String getVersionName(Context context) {
        if (versionName == null) {
            loadAppInfo(context);
        }
        return versionName;
    }

    public static String getPackageName(Context context) {
        if (packageName == null) {
            loadAppInfo(context);
        }
        return packageName;
    }

    /**
     * True when the bitwise AND is positive; e.g. hasFlag(6, 2) gives 6&2=2, so true, while
     * hasFlag(4, 2) gives 0, so false.
     */
    public static boolean hasFlag(int i, int i3) {
        return (i & i3) > 0;
    }

    /**
     * One package lookup fills all three cached fields together; on NameNotFoundException none of
     * them change.
     */
    private static void loadAppInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Only enabled settings 0 and 1 count as enabled; these are PackageManager's default and
     * enabled states. Other states, a null context or an empty name give false, and so does a
     * package that makes the call throw.
     */
    public static boolean isAppEnabled(Context context, String str) {
        boolean z = false;
        if (context == null || str == null || str.isEmpty()) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            int applicationEnabledSetting = packageManager.getApplicationEnabledSetting(str);
            if (applicationEnabledSetting == 0 || applicationEnabledSetting == 1) {
                z = true;
            }
        } catch (IllegalArgumentException | NullPointerException ignored) {
        }
        return z;
    }

    /**
     * Tests only the last character of the version name, e.g. "1.2.3b" ends in "b" so the result
     * is true, while "1.2.3" gives false.
     */
    public static boolean hasNonDigitVersionSuffix(Context context) {
        String versionName = getVersionName(context);
        return !TextUtils.isDigitsOnly(versionName.substring(versionName.length() - 1));
    }

    /**
     * A substring match, so both "x86" and "x86_64" entries count.
     */
    public static boolean isX86Device() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            for (String str : abis) {
                if (str != null && str.contains("x86")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fisher–Yates shuffle done in place; the returned array is the same object as the one passed
     * in. At each position the swap partner is drawn from 0 up to and including that position.
     */
    public static <T> T[] shuffle(T[] array) {
        Random random = new Random();
        for (int length = array.length - 1; length >= 0; length--) {
            int nextInt = random.nextInt(length + 1);
            T t = array[length];
            array[length] = array[nextInt];
            array[nextInt] = t;
        }
        return array;
    }

    /**
     * The unit index is floor(log base 1024 of the size); e.g. 1536 gives about 1.058, so index 1
     * and 1536/1024 = "1.5 KB". The pattern keeps at most one decimal and groups thousands.
     */
    public static String formatFileSize(long j) {
        if (j <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        double size = (double) j;
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024.0d));
        return String.format(MyApplication.requireApp().getLocale(), "%s", new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0d, unitIndex)) + " " + units[unitIndex]);
    }

    /**
     * A null view is ignored. On OutOfMemoryError the view is cleared with resource 0 and a null
     * bitmap instead of the error propagating.
     */
    public static void setImageResourceSafe(ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }
        try {
            imageView.setImageResource(resId);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            imageView.setImageResource(0);
            imageView.setImageBitmap(null);
        }
    }
}
