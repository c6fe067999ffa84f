/*
 * Discard input is parsed exactly like delete input; only the class the factory creates differs.
 */
package kd.hrmp.hrpi.common.generic.entity;

import java.util.Map;

/**
 * 废弃操作的待处理数据，数据项与删除相同：{"entityNumber", "boIdList"}。
 */
public class PersonGenericDiscardEntity extends PersonGenericDeleteEntity {

    protected PersonGenericDiscardEntity(Map<String, Object> paramMap) {
        super(paramMap);
    }

    public static IPersonGenericEntity createPersonGenericEntity(Map<String, Object> paramMap) {
        return new PersonGenericDiscardEntity(paramMap);
    }
}
