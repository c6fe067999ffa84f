package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 修改负责人：用请求中给出的值更新该组织、任职的当前负责人记录
 */
public class ModifyChargePersonStrategy extends AbstractChangeChargePersonStrategy {

    private static final String[] FIELDS = {"effdt", "leffdt", "ismain", "explain", "changesource"};

    /**
     * Copies each of effdt, leffdt, ismain, explain and changesource that the request gives onto
     * the pair's latest record.
     */
    @Override
    protected List<DynamicObject> change(Map<String, Object> param, List<DynamicObject> records) {
        DynamicObject chargePerson = latest(records);
        for (String field : FIELDS) {
            if (param.get(field) != null) {
                chargePerson.set(field, param.get(field));
            }
        }
        return Collections.singletonList(chargePerson);
    }
}
