/*
 * Static helpers that share no state. They cover the formatting, flooring and comparing of
 * millisecond timestamps, system queries for memory, process importance and storage access,
 * finding the newest numbered log file in the cache, editing text fields and showing or hiding the
 * keyboard, checking paths for dot-prefixed names, and sleeping with interrupts handled. Several
 * helpers reach the application through MyApplication.requireApp(), so they can only run once it
 * exists.
 */
package app.util;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
    /**
     * Truncates to whole seconds. For example, 65000 gives "01:05" and 3661000 gives "01:01:01".
     */
    public static String formatDuration(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        seconds = seconds % 60;
        if (hours == 0 && minutes == 0 && seconds == 0) {
            seconds = 0;
        }
        // The format is chosen from the raw millis, so 3599999 still prints minutes only, as
        // "59:59".
        if (millis < 1000 * 60 * 60) {
            return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Drops the sub-hour part counted from the epoch, not from the local clock. For example,
     * 7250000 gives 7200000.
     */
    public static long floorToHour(long timestamp) {
        return timestamp / 1000 / 3600 * 3600 * 1000;
    }

    public static long floorToMinute(long timestamp) {
        return timestamp / 1000 / 60 * 60 * 1000;
    }

    /**
     * Going back one day and then forward one day lands on the calendar date of current. The field
     * sets then move it to 00:00:00 local time of that same date.
     */
    public static Long nextDayStart(long current) {
        Date normalDate = new Date(current - 24 * 60 * 60 * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(normalDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // HOUR is the 12-hour field, so AM together with HOUR 0 means midnight.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // MILLISECOND is never reset and still carries current's milliseconds, so the division
        // clears them.
        return calendar.getTime().getTime() / 1000 * 1000;
    }

    public static long getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) MyApplication.requireApp().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Looks in <cache>/logger and picks the file whose name, with "logs_" and ".log" removed,
     * parses to the largest int. It compares numbers, so logs_12.log beats logs_3.log. It returns
     * null when the folder is missing, empty or has no parsable name.
     */
    public static File getLatestLogFile() {
        File CACHE_PATH = MyApplication.requireApp().getExternalCacheDir();
        if (CACHE_PATH == null) {
            // Falls back to the internal cache when no external cache dir is available.
            CACHE_PATH = MyApplication.getAppContext().getCacheDir();
        }
        if (!CACHE_PATH.exists()) {
            CACHE_PATH.mkdirs();
            if (!CACHE_PATH.isDirectory()) {
                CACHE_PATH.mkdirs();
            }
        }
        String LOG_PATH = CACHE_PATH.getAbsolutePath() + File.separatorChar + "logger";
        File[] files = new File(LOG_PATH)
                .listFiles();
        int latestIndex = -1;
        int latestValue = -1;
        if (files != null && files.length > 0) {
            for (int index = 0; index < files.length; index ++) {
                File file = files[index];
                String undecorated = file.getName().replace("logs_", "").replace(".log", "");
                try {
                    int time = Integer.parseInt(undecorated);
                    // The strict comparison keeps the first of equal values. Because latestValue
                    // starts at -1, a negative number is never picked.
                    if (time > latestValue) {
                        latestIndex = index;
                        latestValue = time;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (latestIndex >= 0) {
                return files[latestIndex];
            }
            return null;
        }
        return null;
    }

    public static boolean isGmailInstalled(Context context) {
        return format2.CommonUtils.isAppEnabled(context, "com.google.android.gm");
    }

    /**
     * On R and newer this needs all-files access. From M through Q it needs the runtime
     * WRITE_EXTERNAL_STORAGE grant. Below M permissions are granted at install, so it returns
     * true.
     */
    public static boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(MyApplication.requireApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public static void insertText(EditText editText, String newText) {
        int start = editText.getSelectionStart();
        Editable editable = editText.getEditableText();
        // A selection start of -1 (no cursor) or one at the end appends instead. Selected text is
        // not replaced; the new text goes in before it.
        if (start >= 0 && start < editable.length()) {
            editable.insert(start, newText);
        } else {
            editable.append(newText);
        }
    }

    /**
     * A null process list counts as background. If the own process is found and is not foreground,
     * the result is true. If it is foreground, or is not in the list at all, the result is false.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        if (tasks == null) {
            return true;
        } else {
            for (ActivityManager.RunningAppProcessInfo appProcess : tasks) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                    break;
                }
            }
            return false;
        }
    }

    public static boolean hasHiddenPathSegment(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // The leading "/" yields an empty first segment, which does not match. Segments "." and
        // ".." do match, so "/a/../b" gives true.
        String[] segments = path.split("/");
        for (String segment : segments) {
            if (segment.startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a name that starts with a dot. Null or empty gives false.
     */
    public static boolean isHiddenFile(String name) {
        return !TextUtils.isEmpty(name) && name.startsWith(".");
    }

    /**
     * Both calendars use the default time zone, so "same day" means the same local date.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(time1);
        Calendar date2 = Calendar.getInstance();
        date2.setTimeInMillis(time2);
        return date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR)
                && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }

    /**
     * Narrows isSameDay by also comparing the 24-hour field. isSameMinute narrows this in turn.
     */
    public static boolean isSameHour(long time1, long time2) {
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(time1);
        Calendar date2 = Calendar.getInstance();
        date2.setTimeInMillis(time2);
        return isSameDay(time1, time2) && date1.get(Calendar.HOUR_OF_DAY) == date2.get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isSameMinute(long time1, long time2) {
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(time1);
        Calendar date2 = Calendar.getInstance();
        date2.setTimeInMillis(time2);
        return isSameHour(time1, time2) && date1.get(Calendar.MINUTE) == date2.get(Calendar.MINUTE);
    }

    public static boolean startsWithLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        char first = text.charAt(0);
        // Only ASCII letters count, so text starting with a digit or with 'é' gives false.
        return (first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z');
    }

    public static void setKeyboardVisible(final View mEditText, final boolean visible) {
        final InputMethodManager manager = (InputMethodManager) MyApplication.requireApp().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            manager.showSoftInput(mEditText, 0);
        } else {
            // Hiding goes through the view's window token, which a view has only while it is
            // attached to a window.
            manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag, so callers can still see that the sleep ended early.
            Thread.currentThread().interrupt();
        }
    }
}
