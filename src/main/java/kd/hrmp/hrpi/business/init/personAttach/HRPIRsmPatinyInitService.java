/*
 * Checks patent rows before import: when both term dates are present and dayAfter reports the
 * start after the end, an error is added to the row. Failing rows are then removed or reported by
 * the base class filter like any other row.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 专利信息初始化
 */
public class HRPIRsmPatinyInitService extends HRPIPersonAttachCommonInitService {

    /**
     * 专利信息校验：专利期限开始日期应早于或等于专利期限结束日期
     *
     * @param map
     * @param dysMap
     */
    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        data.forEach(dy -> {
            Date startDate = dy.getDate("ptstartdate");
            Date endDate = dy.getDate("ptendingdate");
            // Rows missing either term date skip the comparison entirely.
            if (!HRObjectUtils.isEmpty(startDate) && !HRObjectUtils.isEmpty(endDate)) {
                boolean flag = HRDateTimeUtils.dayAfter(startDate, endDate);
                if (flag) {
                    this.addErrorMsg(dy, ResManager.loadKDString("专利期限开始日期应早于或等于专利期限结束日期。", "HRPIRsmPatinyInitService_0", "hrmp-hrpi-business"));
                }
            }
        });
    }
}
