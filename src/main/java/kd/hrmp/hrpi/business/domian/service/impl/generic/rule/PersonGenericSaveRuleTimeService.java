/*
 * Keeps the non-time rule steps but copies redundancy values only from current versions. Rows
 * whose type has iscurrentversion and hold false are dropped first. Rows of types without that
 * field all stay.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;

/**
 * 时序实体通用保存规则类：同非时序模板，冗余值只取当前版本的数据。
 */
public class PersonGenericSaveRuleTimeService extends PersonGenericSaveRuleNonTimeService {

    @Override
    protected Map<Long, Object> convertSourceRedundancyMap(DynamicObjectCollection dyColl, PersonGenericRedundancyRelate relate) {
        DynamicObjectCollection currentColl = new DynamicObjectCollection();
        dyColl.stream().filter(dy -> !dy.getDynamicObjectType().getProperties().containsKey("iscurrentversion")
                || dy.getBoolean("iscurrentversion")).forEach(currentColl::add);
        // When no current rows remain, an empty map is returned without calling the base method.
        return currentColl.isEmpty() ? new HashMap<>(1) : super.convertSourceRedundancyMap(currentColl, relate);
    }
}
