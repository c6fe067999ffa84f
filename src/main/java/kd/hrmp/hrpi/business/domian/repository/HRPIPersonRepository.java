package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * Reads of persons (hrpi_person) and their non-time-sequence properties (hrpi_pernontsprop).
 */
public class HRPIPersonRepository {

    private static final HRBaseServiceHelper personServiceHelper = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper pernontspropServiceHelper = new HRBaseServiceHelper("hrpi_pernontsprop");

    private HRPIPersonRepository() {
    }

    /** The current non-time-sequence property records of those persons. */
    public static DynamicObject[] listPernontsprops(List<Long> personIds) {
        return pernontspropServiceHelper.loadDynamicObjectArray(
            new QFilter[] {new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf()});
    }

    /** The persons that pass the filter. */
    public static DynamicObject[] loadPerson(QFilter filter) {
        return personServiceHelper.loadDynamicObjectArray(new QFilter[] {filter});
    }

    /** Id, number and name of those persons, for the platform users made from them. */
    public static DynamicObject[] getPersonInfo4SysUser(List<Long> personIds) {
        return personServiceHelper.query("id,number,name", new QFilter[] {new QFilter("id", "in", personIds)});
    }
}
