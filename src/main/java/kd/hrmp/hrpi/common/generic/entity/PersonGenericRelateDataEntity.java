/*
 * Pairs an entity number with rows a rule wants saved for that entity.
 */
package kd.hrmp.hrpi.common.generic.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 规则产生的关联数据：另一实体中需随本次保存一起更新的数据。
 */
public class PersonGenericRelateDataEntity {

    private final String entityNumber;
    private final DynamicObjectCollection dataColl;

    public PersonGenericRelateDataEntity(String entityNumber, DynamicObjectCollection dataColl) {
        this.entityNumber = entityNumber;
        this.dataColl = dataColl;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObjectCollection getDataColl() {
        return dataColl;
    }

    /**
     * A null collection counts as empty, so callers can skip it without a separate null check.
     */
    public boolean isEmpty() {
        return dataColl == null || dataColl.isEmpty();
    }
}
