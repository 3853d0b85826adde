/*
 * Formats a millisecond timestamp with the given pattern, using English month and day names and
 * the default time zone.
 */
package app.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化器
 */

public class DateFormatter {

    public static String formatDate(String formatPattern, long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat(formatPattern, Locale.ENGLISH);
        return format.format(new Date(timeStamp));
    }
}
