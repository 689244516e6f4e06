/*
 * Formats a millisecond timestamp as a short-style date (DateFormat style 3) in the locale the
 * application reports.
 */
package app.util;

import filemanger.manager.iostudio.manager.MyApplication;

import java.text.DateFormat;
import java.util.Date;

public class DateUtils {
    private static String formatDate(Date date) {
        return DateFormat.getDateInstance(3, MyApplication.requireApp().getLocale()).format(date);
    }

    public static String formatTimestamp(long j) {
        return formatDate(new Date(j));
    }
}
