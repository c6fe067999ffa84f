/*
 * Checks BusinessDataUtil's tenure, age and field-scale helpers, using dates built at local
 * midnight so that whole-day spans stay exact.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class BusinessDataUtilTest {

    /**
     * Turns a day into a Date at the start of that day in the JVM's default zone, the same zone
     * the utility uses.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void tenureAddsTheAdjustmentAtTheScaleOfItsField() {
        Date joined = date(LocalDate.of(2020, 1, 1));
        Date businessDate = date(LocalDate.of(2023, 7, 2));

        // 2020-01-01 to 2023-07-02 counts as 3.5 years, and the 1.5 adjustment gives 5.0, at scale
        // 1.
        assertEquals(new BigDecimal("5.0"), BusinessDataUtil.getWorkYear(businessDate, joined, new BigDecimal("1.5")));
        assertEquals(new BigDecimal("3.5"), BusinessDataUtil.getComServiceLength(businessDate, joined, null));
        assertEquals(new BigDecimal("3.50"), BusinessDataUtil.getServiceLength(businessDate, joined, null));
        // A null adjustment still yields a scale-1 result.
        assertEquals(1, BusinessDataUtil.getWorkYear(joined, null).scale());
    }

    @Test
    void ageAndFieldScaleFallBackToZero() {
        assertEquals(0, BusinessDataUtil.getAge(null));
        assertEquals(30, BusinessDataUtil.getAge(date(LocalDate.now().minusYears(30))));
        assertEquals(2, BusinessDataUtil.getFieldScale("hrpi_empentrel", "servicelength"));
        // A field without a decimal scale and a field that does not exist both fall back to 0.
        assertEquals(0, BusinessDataUtil.getFieldScale("hrpi_empentrel", "employee"));
        assertEquals(0, BusinessDataUtil.getFieldScale("hrpi_empentrel", "nosuchfield"));
    }
}
