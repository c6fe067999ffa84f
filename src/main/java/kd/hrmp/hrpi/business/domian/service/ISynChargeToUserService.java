package kd.hrmp.hrpi.business.domian.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同步负责人信息到人员用户信息
 */
public interface ISynChargeToUserService {

    /**
     * Marks each head's person's user as in charge of the headed org.
     */
    void addCharge(List<DynamicObject> chargePersons);
}
