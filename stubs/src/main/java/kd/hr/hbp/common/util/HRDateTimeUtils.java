/* Stand-in for the host platform (kd.hr.hbp): date arithmetic by calendar day. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The date with its time of day cut off. */
    public static Date dateFormatDate(Date date) {
        return date == null ? null : toDate(day(date));
    }

    /** Today, with no time of day. */
    public static Date getNowDate() {
        return toDate(LocalDate.now());
    }

    /** Whether a's day is before b's day. */
    public static boolean dayBefore(Date a, Date b) {
        return day(a).isBefore(day(b));
    }

    /** Whether a's day is after b's day. */
    public static boolean dayAfter(Date a, Date b) {
        return day(a).isAfter(day(b));
    }

    /** Whether the date's day is today or earlier. */
    public static boolean isBeforeOrEqualNow(Date date) {
        return !day(date).isAfter(LocalDate.now());
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    /** Whole years ("yyyy"), months ("MM") or days (any other unit) from start to end. */
    public static long dateDiff(String unit, Date start, Date end) {
        ChronoUnit chronoUnit = "yyyy".equals(unit) ? ChronoUnit.YEARS : "MM".equals(unit) ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
        return chronoUnit.between(day(start), day(end));
    }
}
