/*
 * Formats Unix timestamps given in seconds as local date-time text.
 */
package com.galravio.bysk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class DateUtil {

    /**
     * 把秒级时间戳（自1970年起的秒数）格式化为本地时区的 "yyyy-MM-dd HH:mm:ss"。
     */
    public static String secondToDate(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Date takes milliseconds, so an input of 90 seconds becomes 90000.
        return format.format(new Date(seconds * 1000L));
    }
}
