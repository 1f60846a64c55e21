/*
 * Static date helpers. Two methods format a Date with a fixed pattern, and isFuture and isPast
 * parse a yyyy-MM-dd HH:mm:ss string and compare it with the current time. Each call creates a new
 * formatter and stores it in shared public static fields, along with the parsed and current dates.
 * Those fields therefore hold only the values of the latest call.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateValidator {
    public static Date parsedDate;
    public static Date currentDate;
    public static DateFormat formatter;
    public static SimpleDateFormat parser;

    public static String formatDateTime(Date date) {
        return format3(date, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Null or empty input gives false, and the special value "0" gives true. Text that does not
     * parse is logged and gives false. A time equal to now counts as neither future nor past.
     */
    public static boolean isFuture(final String date) {
        if (TextUtils.isEmpty(date)) {
            return false;
        }

        if (date.equals("0")) {
            return true;
        }

        parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            parsedDate = parser.parse(date);
            currentDate = new Date();

            return parsedDate.getTime() - currentDate.getTime() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isPast(final String date) {
        if (TextUtils.isEmpty(date)) {
            return false;
        }

        // As in isFuture, "0" is accepted here too, so it counts as both future and past.
        if (date.equals("0")) {
            return true;
        }

        parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            parsedDate = parser.parse(date);
            currentDate = new Date();

            return parsedDate.getTime() - currentDate.getTime() < 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null date or an invalid pattern yields the empty string instead of an exception.
     */
    public static String format3(Date d, String fmt) {
        String res = "";
        try {
            if (d != null) {
                formatter = new SimpleDateFormat(fmt);
                res = formatter.format(d);
            }
        } catch (Exception ex) {
            res = "";
        }
        return res;
    }

    public static String formatDate(Date date) {
        // Gives eight digits with no separators: year, then month, then day.
        return format3(date, "yyyyMMdd");
    }

    public static String today() {
        return formatDate(new Date());
    }

    public static String now() {
        return formatDateTime(new Date());
    }
}
