/*
 * Checks DateUtil at day level, where the time of day is dropped before comparing, and its parsing
 * and difference helpers on bad or null input. Each Date is built in the default zone, so the
 * results hold in whatever zone the JVM runs.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class DateUtilTest {

    /**
     * Builds a Date on the given hour with zero minutes, so tests can place two instants on the
     * same day or on neighbouring days.
     */
    private static Date at(int year, int month, int day, int hour) {
        return Date.from(LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void dayLevelComparisonsIgnoreTheTimeOfDay() {
        assertTrue(DateUtil.dayEquals(at(2024, 3, 1, 1), at(2024, 3, 1, 23)));
        assertEquals(0, DateUtil.compareDate(at(2024, 3, 1, 1), at(2024, 3, 1, 23)));
        assertTrue(DateUtil.compareDate(at(2024, 3, 2, 0), at(2024, 3, 1, 23)) > 0);
        // 2024 is a leap year, so 1 March directly follows 29 February, even though only one hour
        // separates the two instants.
        assertTrue(DateUtil.isNextDay(at(2024, 3, 1, 0), at(2024, 2, 29, 23)));
        // A two-day gap is not the next day.
        assertFalse(DateUtil.isNextDay(at(2024, 3, 2, 0), at(2024, 2, 29, 0)));
        // The second argument is given in epoch milliseconds, not as a Date.
        assertTrue(DateUtil.isSameDay(at(2024, 3, 1, 2), at(2024, 3, 1, 20).getTime()));
        assertEquals(at(2024, 3, 1, 0), DateUtil.dateWithoutTime(at(2024, 3, 1, 15)));
        assertTrue(DateUtil.dateCompareString(at(2024, 3, 1, 15), "2024-02-28", "yyyy-MM-dd") > 0);
    }

    @Test
    void conversionsAndDifferencesHandleBadInput() {
        assertEquals(at(2024, 3, 1, 0), DateUtil.getDateByString("2024-03-01", "yyyy-MM-dd"));
        // Text that does not match the pattern gives null rather than throwing.
        assertNull(DateUtil.getDateByString("March", "yyyy-MM-dd"));
        assertNull(DateUtil.getDate(null));
        // A Long is taken as epoch milliseconds, and 86,400,000 ms is one day after the epoch.
        assertEquals(new Date(86_400_000L), DateUtil.getDate(86_400_000L));
        // A String passed to getDate raises a KDBizException, unlike getDateByString.
        assertThrows(KDBizException.class, () -> DateUtil.getDate("2024-03-01"));
        // 1 day 16 hours is 40/24 = 1.666… days, and the expected 1.6 shows the fraction is cut to
        // one decimal, not rounded up.
        assertEquals(new BigDecimal("1.6"), DateUtil.calcDaysDiff(at(2024, 3, 2, 16), at(2024, 3, 1, 0)));
        // A start after the end, or a null date, gives zero rather than a negative value or an
        // exception.
        assertEquals(BigDecimal.ZERO, DateUtil.calcDaysDiff(at(2024, 3, 1, 0), at(2024, 3, 2, 0)));
        assertEquals(BigDecimal.ZERO, DateUtil.calcDaysDiff(null, at(2024, 3, 2, 0)));
        // Two whole years, returned at the requested scale of 2.
        assertEquals(new BigDecimal("2.00"), DateUtil.calcYearsDiff(at(2024, 3, 1, 0), at(2022, 3, 1, 0), 2));
    }
}
