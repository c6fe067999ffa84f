/* Stand-in for the host platform (kd.hr.hbp): the open end date, 2999-12-31. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRBaseUtils {

    private HRBaseUtils() {
    }

    public static Date getMaxEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
