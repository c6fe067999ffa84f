/*
 * Resolves a set of employee ids to employee rows for the save rules. Rows already carried in the
 * save context come first, and only the remaining ids are loaded from hrpi_employee. It inherits
 * the time-sequenced rule template and is used through one shared instance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * 员工通用规则类
 */
public class HrpiEmployeeGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    /**
     * Returns the one instance, which the JVM creates lazily when Holder is first initialised.
     */
    public static HrpiEmployeeGenericSaveRuleServiceImpl getInstance() {
        return HrpiEmployeeGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiEmployeeGenericSaveRuleServiceImpl INSTANCE = new HrpiEmployeeGenericSaveRuleServiceImpl();
    }

    /**
     * 员工ID-员工数据：先取本次待保存的员工数据，其余从库中读取
     */
    public Map<Long, DynamicObject> getEmployeeMap(Set<Long> employeeIds, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        Map<Long, DynamicObject> employeeMap = new HashMap<>(16);
        DynamicObjectCollection employeeDys = personGenericContext.getPersonGenericEntity().getHisDyns("hrpi_employee");
        if (null != employeeDys) {
            // If the context holds several rows with the same id, putIfAbsent keeps the first one.
            employeeDys.stream().filter(emp -> employeeIds.contains(emp.getLong("id")))
                    .forEach(emp -> employeeMap.putIfAbsent(emp.getLong("id"), emp));
        }
        Set<Long> queryIds = new HashSet<>(employeeIds);
        queryIds.removeAll(employeeMap.keySet());
        // Example: ids {5, 7, 0} with row 5 in the context leave only {7} to load, because an id
        // of 0 is never queried.
        queryIds.remove(0L);
        if (!queryIds.isEmpty()) {
            for (DynamicObject emp : new HRBaseServiceHelper("hrpi_employee").loadDynamicObjectArray(
                    new QFilter[]{new QFilter("id", "in", queryIds)})) {
                employeeMap.put(emp.getLong("id"), emp);
            }
        }
        return employeeMap;
    }
}
