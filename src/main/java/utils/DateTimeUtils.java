/*
 * Formats a date with a SimpleDateFormat pattern and passes a null date through as null.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    public static String convertDateTimeToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
