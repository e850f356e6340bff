/*
 * Converts between epoch milliseconds, Date, Calendar and text using fixed patterns in the US
 * locale, so digits don't vary with the device locale; each call builds its own formatter and none
 * is shared.
 */
package com.obdavio.commons.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Formator {

    // yyyy MM dd HH:mm:ss
    public static final String formatCalendar(String format, Calendar cale) {
        return DateFormat.format(format, cale).toString();
    }

    public static byte[] convertTime2ByteArray(long timeMillis) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The 14-digit yyyyMMddHHmmss text is cut into seven two-digit pairs parsed as decimal
        // bytes (0 to 99), so the year takes two bytes: its first two digits, then its last two.
        byte[] datas = new byte[7];

        String dates = sdf.format(new Date(timeMillis));
        for (int i = 0; i < datas.length; i++) {
            datas[i] = Byte.valueOf(dates.substring(i * 2, i * 2 + 2));
        }

        return datas;

    }

    public static long convertDate2Time(String dateStr) throws ParseException {
        // Parsing uses the default time zone; text not in yyyy-MM-dd HH:mm:ss form throws
        // ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.parse(dateStr).getTime();
    }


    public static String getDateString() {
        return getDateString(new Date());
    }

    public static String getDateString(long timeMillis) {
        return getDateString(new Date(timeMillis));
    }

    public static String getDateString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(date);
    }

    public static String getTimeZone() {
        // Pattern Z gives the default zone's current offset as sign, hours and minutes, e.g.
        // +0800.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        return sdf.format(new Date());
    }

}
