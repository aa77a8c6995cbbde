/*
 * Shared static date patterns, the bundled asset page path and the platform line separator.
 */
package com.torderel.android;

import java.text.SimpleDateFormat;

public class AppConstants {
    public static final class DateFormats {
        /**
         * One shared formatter at minute precision, with no seconds field.
         */
        public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    public static String javascriptUrl = "file:///android_asset/javascript.html";
    public static final String lineSeparator = System.getProperty("line.separator");
}
