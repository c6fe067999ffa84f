package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * Reads of employees (hrpi_employee) and their entry relations (hrpi_empentrel).
 */
public class HRPIEmployeeRepository {

    public static final HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");

    private static final HRBaseServiceHelper empentrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");

    private HRPIEmployeeRepository() {
    }

    /** The employee with that id, or null. */
    public static DynamicObject getEmployee(Long employeeId) {
        return employeeServiceHelper.loadSingle(employeeId);
    }

    /** Current, effective entry relations with those employee numbers. */
    public static DynamicObject[] listEmpEntByNumbers(String selectFields, List<String> empNumbers) {
        return empentrelServiceHelper.query(selectFields, new QFilter[] {new QFilter("empnumber", "in", empNumbers),
            QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    /** Current, effective employees with those employee numbers. */
    public static DynamicObject[] listEmployeeByNumbers(String selectFields, List<String> empNumbers) {
        return employeeServiceHelper.query(selectFields, new QFilter[] {new QFilter("empnumber", "in", empNumbers),
            QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }
}
