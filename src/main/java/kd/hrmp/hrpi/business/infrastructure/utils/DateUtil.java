/*
 * Date helpers for HR records: day-level comparison, parsing, truncation to midnight, conversion
 * of loosely typed values to Date or Calendar, and day and year differences. Day-level checks go
 * through LocalDate in the system default zone or through Calendar and SimpleDateFormat, which
 * also use the JVM default zone, so results depend on the server time zone. Year differences
 * delegate to HRPerserlenHelper.calcYearsDiffNew, as BusinessDataUtil does.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;

/**
 * <p>
 * date util
 * </p>
 */
public class DateUtil {

    private static final Log LOGGER = LogFactory.getLog(DateUtil.class);

    /**
     * <p>
     * 比较日期是否在同一天
     * </p>
     *
     * @param dateOne
     * @param dateTwo
     * @return true:同一天  False:不是同一天
     */
    public static boolean dayEquals(Date dateOne, Date dateTwo) {
        // Two instants hours apart count as equal when they fall on the same local calendar day.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(dateOne).equals(fmt.format(dateTwo));
    }

    public static int dateCompareString(Date date, String dStr, String format){
        // dStr must match format and yield a full date, or LocalDate.parse throws
        // DateTimeParseException; the result follows LocalDate.compareTo, so it is negative, zero
        // or positive, not strictly -1/0/1.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        LocalDate strDate = LocalDate.parse(dStr, formatter);
        LocalDate localDate  = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return localDate.compareTo(strDate);
    }

    /**
     * string到date
     * @param dateStr
     * @param format
     * @return
     */
    public static Date getDateByString(String dateStr, String format){
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        // Parsing with a ParsePosition returns null on failure instead of throwing ParseException,
        // and stops after the matching prefix, so trailing text is ignored.
        ParsePosition pos = new ParsePosition(0);
        return  fmt.parse(dateStr, pos);
    }

    public static int compareDate(Date d1, Date d2) {
        // Time of day is dropped before comparing, so only the local calendar dates decide the
        // order.
        LocalDate localDate1 = ZonedDateTime.ofInstant(d1.toInstant(), ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = ZonedDateTime.ofInstant(d2.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return localDate1.compareTo(localDate2);
    }
    /**
     * <p>
     * 判断b日期是s日期的次日（不考虑时分秒）
     * </p>
     *
     * @param bDate
     * @param sDate
     * @return true:次日  False:不是次日
     */
    public static boolean isNextDay(Date bDate, Date sDate) {
        LocalDate localDate1 = ZonedDateTime.ofInstant(bDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = ZonedDateTime.ofInstant(sDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
        // plusDays rolls over month and year ends, so the last day of a month followed by the
        // first of the next counts; the same day or two days apart gives false.
        return localDate2.plusDays(1).compareTo(localDate1) == 0 ? true : false;
    }

    public static Date dateWithoutTime(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date result;
        try {
            // Formatting and reparsing with a date-only pattern yields local midnight of the same
            // day; a parse failure is logged and rethrown as KDBizException.
            result = sdf.parse(sdf.format(date));
        } catch (ParseException ex) {
            LOGGER.error("parse date error", ex);
            throw new KDBizException(ex.getMessage());
        }
        return result;
    }

    public static Date getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return  calendar.getTime();
    }

    /**
     * 入参为Date，Long
     */
    public static Date getDate(Object o){
        // Null passes through as null; a Long is read as epoch milliseconds, and any type other
        // than Long or Date throws KDBizException.
        if(null == o){ return null; }
        if(o instanceof  Long){
            return new Date((Long) o);
        }
        if(o instanceof Date) {
            return (Date)o;
        }
        throw  new KDBizException("date format error");
    }

    /**
     * 计算两个日期天数差，保留一位小数（向下取整）
     *
     */
    public static BigDecimal calcDaysDiff(Date dateO,Date dateT){
        // Null input, or dateO earlier than dateT, returns zero after logging, so a negative span
        // is never returned.
        if (null == dateO || null == dateT || dateO.before(dateT)) {
            LOGGER.error("date calculate failed , we will return zero");
            return BigDecimal.ZERO; }
        BigDecimal res = BigDecimal.valueOf(dateO.getTime() - dateT.getTime());
        // The millisecond gap is divided by one day's milliseconds and truncated to one decimal:
        // 36 hours gives 129600000 / 86400000 = 1.5, and 40 hours gives 1.666..., which becomes
        // 1.6.
        return res.divide(BigDecimal.valueOf(86400000), 1, RoundingMode.DOWN);
    }

    /**
     * 计算两个日期的年数差，精确到小数点后一位
     *
     */
    public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
        // Scale 1, equivalent to the overload below called with 1.
        return HRPerserlenHelper.calcYearsDiffNew(dateO, dateT, 1);
    }
    /**
     * 根据小数位数计算年限差
     */
    public static BigDecimal calcYearsDiff(Date dateO, Date dateT, Integer scale){
        return HRPerserlenHelper.calcYearsDiffNew(dateO,dateT,scale);
    }

    public static boolean isSameDay(Object dateOne, Object dateTwo) {
        Calendar cOne = transCalender(dateOne);
        Calendar cTwo = transCalender(dateTwo);
        // Each value is read through its own Calendar in the default zone.
        return cOne.get(Calendar.YEAR) == cTwo.get(Calendar.YEAR)
                && cOne.get(Calendar.MONTH) == cTwo.get(Calendar.MONTH)
                && cOne.get(Calendar.DAY_OF_MONTH) == cTwo.get(Calendar.DAY_OF_MONTH);
    }

    public static Calendar transCalender(Object date){
        Calendar cal = Calendar.getInstance();
        if(date instanceof Date){
            cal.setTime((Date) date);
        } else if (date instanceof Timestamp){
            cal.setTimeInMillis(((Timestamp) date).getTime());
        } else if(date instanceof Long) {
            cal.setTimeInMillis((Long) date);
        } else {
            // An unsupported type is only logged; the calendar still holds the current time from
            // Calendar.getInstance, so isSameDay then compares against now.
            LOGGER.error("transCalender error : input type error :" + (date == null ? null : date.getClass().getName()));
        }
        return cal;
    }
}
