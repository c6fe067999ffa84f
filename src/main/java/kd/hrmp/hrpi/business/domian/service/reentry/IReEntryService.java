/*
 * Declares the lookups of a rehired person's data across entities and the save of initial re-entry
 * relation records.
 */
package kd.hrmp.hrpi.business.domian.service.reentry;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReEntryService {
    /**
     * 查询离职再入职人员明细数据
     * @param entityNumber 实体
     */
    Map<String, List<DynamicObject>> queryPersonDataByEmployeeId(Long employeeId, List<String> entityNumber);

    /**
     * 更新初始化离再关联表
     */
    Map<String,Object> updateReEntryEmpNumberRelate(List<Map<String,Object>> requestMapList);

    /**
     * The second parameter is an entity number; results are grouped by person id.
     */
    Map<Long, List<DynamicObject>> listEntityDataByPersonIds(List<Long> personIds, String entity);
}
