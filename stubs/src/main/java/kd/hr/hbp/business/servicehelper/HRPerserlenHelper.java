/* Stand-in for the host platform (kd.hr.hbp): year spans and service lengths computed from dates. Not the platform's code. */
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRPerserlenHelper {

    private HRPerserlenHelper() {
    }

    /** Years from earlier to later: whole years plus the part of the next year, at the given scale. */
    public static BigDecimal calcYearsDiffNew(Date later, Date earlier, Integer scale) {
        if (later == null || earlier == null) {
            return BigDecimal.ZERO;
        }
        LocalDate from = earlier.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate to = later.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        if (to.isBefore(from)) {
            return calcYearsDiffNew(earlier, later, scale).negate();
        }
        long years = ChronoUnit.YEARS.between(from, to);
        LocalDate anchor = from.plusYears(years);
        BigDecimal part = BigDecimal.valueOf(ChronoUnit.DAYS.between(anchor, to))
            .divide(BigDecimal.valueOf(ChronoUnit.DAYS.between(anchor, anchor.plusYears(1))), 10, RoundingMode.HALF_UP);
        return BigDecimal.valueOf(years).add(part).setScale(scale == null ? 2 : scale, RoundingMode.HALF_UP);
    }

    /** Social work age of a seniority record: years from joinworktime to today (scale 1) plus adjustworktime. */
    public static BigDecimal getSocialWorkage(DynamicObject perserlen) {
        Date joinworktime = perserlen.getDate("joinworktime");
        if (joinworktime == null) {
            return null;
        }
        BigDecimal adjust = perserlen.getBigDecimal("adjustworktime");
        BigDecimal years = calcYearsDiffNew(new Date(), joinworktime, 1);
        return adjust == null ? years : years.add(adjust);
    }

    /**
     * Sets comsercount on each seniority record that has relate data: the number of distinct current
     * employees (hrpi_employee) of its person in the store, counting the relate employee too.
     */
    public static void calcComsercount4PersenDys(List<DynamicObject> perserlenDys, Map<Long, Map<String, DynamicObject>> relateDataMap) {
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        for (DynamicObject perserlen : perserlenDys) {
            Map<String, DynamicObject> relateData = relateDataMap.get(perserlen.getLong("id"));
            if (relateData == null) {
                continue;
            }
            DynamicObject person = relateData.get("person");
            DynamicObject employee = relateData.get("employee");
            long personId = person != null ? person.getLong("id")
                : employee != null ? employee.getLong("person.id") : perserlen.getLong("person.id");
            Set<Long> employeeIds = new HashSet<>();
            for (DynamicObject dy : employeeHelper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("person", "=", personId), new QFilter("iscurrentversion", "=", "1")})) {
                employeeIds.add(dy.getLong("boid") == 0L ? dy.getLong("id") : dy.getLong("boid"));
            }
            if (employee != null) {
                employeeIds.add(employee.getLong("boid") == 0L ? employee.getLong("id") : employee.getLong("boid"));
            }
            perserlen.set("comsercount", employeeIds.size());
        }
    }
}
