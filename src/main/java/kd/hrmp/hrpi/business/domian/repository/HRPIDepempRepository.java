/*
 * Static reads of hrpi_depemp through one shared helper. Each query puts "id," in front of the
 * caller's fields. The person reads also apply QFilterUtil's current-version and data-status
 * filters; the read by id applies neither.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 部门任职经历资源库（hrpi_depemp）；每行都带 id
 */
public class HRPIDepempRepository {

    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_depemp");

    /**
     * The persons' current records in effect on the date (startdate <= date <= enddate).
     */
    public static DynamicObject[] listDepEmpDysByPersonAndDate(List<Long> personIds, String selectFields, Date date) {
        QFilter filter = new QFilter("person", QCP.in, personIds);
        // Both bounds are inclusive, so a record whose enddate is the given date still counts.
        filter.and("startdate", QCP.less_equals, date).and("enddate", QCP.large_equals, date);
        // The caller's fields are appended after "id,", so selectFields must start with a field
        // name; all three filters must hold together.
        return helper.query("id," + selectFields, new QFilter[]{filter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    /**
     * Records by id, whatever their dates.
     */
    public static DynamicObject[] listDepByDepIds(List<Long> depempIds, String selectFields) {
        // Unlike the other reads, no current-version or data-status filter is added.
        return helper.query("id," + selectFields, new QFilter[]{new QFilter("id", QCP.in, depempIds)});
    }

    /**
     * All current records of the persons.
     */
    public static DynamicObject[] listDepEmpDysByPerson(List<Long> personIds) {
        QFilter filter = new QFilter("person", QCP.in, personIds);
        // The fields are fixed and there is no date bound, so every record that passes the two
        // filters comes back.
        return helper.query("id,person.id,adminorg.id", new QFilter[]{filter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }
}
