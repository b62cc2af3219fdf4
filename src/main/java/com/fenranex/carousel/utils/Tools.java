package com.fenranex.carousel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * Callers pass values as x + "", so the text "null" counts as empty too.
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().length() == 0 || "null".equals(str);
    }

    public static String toNull(String str) {
        return isNull(str) ? "" : str;
    }

    /**
     * Today as yyyy-MM-dd; play records are matched on this exact text.
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Whether the time of day lies between start and end ("8:00:00"), both included.
     */
    public static boolean belongCalendar(String start, String end) {
        return belongCalendar1(start, end, 0);
    }

    /**
     * The same window with its end moved on by interval milliseconds.
     */
    public static boolean belongCalendar1(String start, String end, long interval) {
        long now = millisOfDay(new Date());
        try {
            SimpleDateFormat format = new SimpleDateFormat("H:mm:ss", Locale.US);
            return now >= millisOfDay(format.parse(start)) && now <= millisOfDay(format.parse(end)) + interval;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static long millisOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60
                + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
    }
}
