/*
 * Carries one add request into addChargePerson: the records to save, the request maps they were
 * built from, and whether the save should only validate. All three fields are final and set once
 * by the constructor.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负责人保存参数：待保存的负责人记录及其来源请求
 */
public class ChargePersonParam {

    /**
     * The records addChargePerson passes to the save operation; it may set their datastatus.
     */
    private final List<DynamicObject> chargePersonList;

    /**
     * The request maps the records were built from.
     */
    private final List<Map<String, Object>> chargePersonParam;

    /**
     * true only checks the records and saves nothing.
     */
    private final boolean onlyValidate;

    /**
     * Both lists are stored as passed, not copied, so later changes made by the caller show
     * through.
     */
    public ChargePersonParam(List<DynamicObject> chargePersonList, List<Map<String, Object>> chargePersonParam, boolean onlyValidate) {
        this.chargePersonList = chargePersonList;
        this.chargePersonParam = chargePersonParam;
        this.onlyValidate = onlyValidate;
    }

    public List<DynamicObject> getChargePersonList() {
        return chargePersonList;
    }

    public boolean isOnlyValidate() {
        return onlyValidate;
    }
}
