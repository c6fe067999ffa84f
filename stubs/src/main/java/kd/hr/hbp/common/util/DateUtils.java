/* Stand-in for the host platform (kd.hr.hbp): date formatting. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    public static String dateToString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
