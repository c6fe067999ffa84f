/*
 * Rejects fertility-information rows whose count of children born this time is negative. A missing
 * value is skipped and zero is allowed. Each failure is reported on its own row through
 * addErrorMsg.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;

public class HRPIFertilityInfoInitService extends HRPIPersonAttachCommonInitService {

    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        data.forEach(dy -> {
            Long childrenNumber = dy.getLong("childrennumber");
            // The emptiness test runs before the comparison, which unboxes childrenNumber. For
            // example, -1 is reported and 0 passes.
            if (!HRObjectUtils.isEmpty(childrenNumber) && childrenNumber < 0L) {
                addErrorMsg(dy, ResManager.loadKDString("本次生育胎儿数应为非负整数。", "HRPIFertilityInfoInitService_0", "hrmp-hrpi-business", new Object[0]));
            }

        });
    }
}
