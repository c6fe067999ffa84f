/*
 * Requires every row to carry at least one of hobby or interest. A row where both are empty gets a
 * single error through addErrorMsg. Filling either one of the two fields is enough to pass.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;

public class HRPIPerHobbyInitService extends HRPIPersonAttachCommonInitService {

    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        data.forEach(dy -> {
            String hobby = dy.getString("hobby");
            String interest = dy.getString("interest");
            if (HRObjectUtils.isEmpty(hobby) && HRObjectUtils.isEmpty(interest)) {
                addErrorMsg(dy, ResManager.loadKDString("特长爱好至少填写一个。", "HRPIPerHobbyInitService_0", "hrmp-hrpi-business", new Object[0]));
            }

        });
    }
}
