/*
 * Tests CalServiceLengthHandler, which sums service years across an employee's past hrpi_empentrel
 * experiences and sets the service length of one relation. The continuation test stores four
 * current experiences of one employee and asks for the total of a new relation that shares the
 * boid of the latest one. The result is keyed by the employee's mid and changes with the second
 * argument. calcServiceLength writes its result into the given row and also returns it.
 */
package kd.hrmp.hrpi.business.helper.revise;

import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.date;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.newDy;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.stub.EntityStore;

class CalServiceLengthHandlerTest {

    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    @Test
    void calcEmpentrelContinuationSumsExperiencesUntilANonContinuousScheme() {
        // The result map is keyed by this mid, 900, not by the employee id.
        long employeeId = store("hrpi_employee", "mid", 900L, "iscurrentversion", true).getLong("id");
        // The latest experience; its boid is reused by the continuation row so the two are treated
        // as one relation.
        DynamicObject last = experience(employeeId, date(2018, 1, 1), date(2020, 1, 1), "0.5", "1");
        // The older experiences alternate serviceagescheme between "1" and "2" and carry different
        // adjustlength values.
        experience(employeeId, date(2010, 1, 1), date(2015, 1, 1), "1", "2");
        experience(employeeId, date(2005, 1, 1), date(2008, 1, 1), "0", "1");
        experience(employeeId, date(2000, 1, 1), date(2002, 1, 1), "0", "2");
        DynamicObject continuation = newDy("hrpi_empentrel", "employee", employeeId, "boid", last.getLong("boid"),
                "startdate", date(2018, 1, 1));

        // With "1" as the second argument the expected total is 11.5, and with "0" it is 11.
        Map<Long, BigDecimal> withAdjust = CalServiceLengthHandler.calcEmpentrelContinuation(Collections.singletonList(continuation), "1", "1");
        Map<Long, BigDecimal> withoutAdjust = CalServiceLengthHandler.calcEmpentrelContinuation(Collections.singletonList(continuation), "0", "1");

        assertEquals(0, new BigDecimal("11.5").compareTo(withAdjust.get(900L)));
        assertEquals(0, new BigDecimal("11").compareTo(withoutAdjust.get(900L)));
        // An empty list gives an empty map.
        assertTrue(CalServiceLengthHandler.calcEmpentrelContinuation(Collections.emptyList(), "1", "1").isEmpty());
    }

    @Test
    void calcServiceLengthSetsTheSpanPlusAdjustmentAndReversedDatesGiveZero() {
        DynamicObject dy = newDy("hrpi_empentrel");
        // 2015-01-01 to 2020-01-01 is five years, and the adjustment of 0.5 gives 5.5, which is
        // also set on dy as servicelength.
        BigDecimal length = CalServiceLengthHandler.calcServiceLength(date(2015, 1, 1), date(2020, 1, 1), new BigDecimal("0.5"), dy);

        assertEquals(0, new BigDecimal("5.5").compareTo(length));
        assertEquals(length, dy.getBigDecimal("servicelength"));
        assertEquals(BigDecimal.ZERO, BusinessUtils.calcYearsDiff(date(2015, 1, 1), date(2020, 1, 1)));
        assertEquals(BigDecimal.ZERO, BusinessUtils.calcYearsDiff(null, date(2020, 1, 1)));
    }

    /**
     * Stores one current experience with its own generated boid, so each past relation is
     * separate.
     */
    private static DynamicObject experience(long employeeId, Date start, Date end, String adjust, String scheme) {
        return store("hrpi_empentrel", "employee", employeeId, "iscurrentversion", true, "startdate", start, "enddate", end,
                "adjustlength", new BigDecimal(adjust), "serviceagescheme", scheme, "labrelstatusprd", 1020L,
                "boid", ORM.create().genLongId("hrpi_empentrel"));
    }
}
