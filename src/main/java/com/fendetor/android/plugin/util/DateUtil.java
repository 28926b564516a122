/*
 * Formats the current moment as a compact UTC timestamp to the minute, creating a new formatter on
 * every call.
 */
package com.fendetor.android.plugin.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {


    public static String nowISO8601() {

        TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
        DateFormat dateFormatISO8601New = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");  // Quoted "Z" to indicate UTC, no timezone offset
        // Without this, the formatter would use the default time zone while the text still ends in
        // Z.
        dateFormatISO8601New.setTimeZone(timeZoneUTC);

        return dateFormatISO8601New.format(new Date());
    }

}
