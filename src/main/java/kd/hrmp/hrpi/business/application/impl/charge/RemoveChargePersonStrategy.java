package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 移除负责人：请求的生效日期成为负责人记录的失效日期
 */
public class RemoveChargePersonStrategy extends AbstractChangeChargePersonStrategy {

    /**
     * Ends every record of the pair that has started by effdt and still runs after it, by setting
     * its leffdt to effdt. A request without effdt changes nothing.
     */
    @Override
    protected List<DynamicObject> change(Map<String, Object> param, List<DynamicObject> records) {
        Date effdt = (Date) param.get("effdt");
        return records.stream().filter(dyn -> effdt != null && !dyn.getDate("effdt").after(effdt)
                        && (dyn.getDate("leffdt") == null || dyn.getDate("leffdt").after(effdt)))
                .peek(dyn -> dyn.set("leffdt", effdt))
                .collect(Collectors.toList());
    }
}
