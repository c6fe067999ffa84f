/*
 * Checks imported project-experience rows before initialization. When both dates are present, the
 * start must fall a day before the end. A project length that is present must not be negative.
 * Each failed rule reports its own localized message for that row through addErrorMsg, so one row
 * can collect both errors.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

public class HRPIEmpproexpInitService extends HRPIPersonAttachCommonInitService {

    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        // The rows come from the "data" entry of dysMap; the map argument is not read.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        data.forEach(dy -> {
            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            // If either date is missing, the order rule is skipped, so a row with only one date
            // passes.
            if (!HRObjectUtils.isEmpty(startDate) && !HRObjectUtils.isEmpty(endDate)) {
                if (!HRDateTimeUtils.dayBefore(startDate, endDate)) {
                    addErrorMsg(dy, ResManager.loadKDString("开始日期应早于结束日期。", "HRPIEmpproexpInitService_0", "hrmp-hrpi-business", new Object[0]));
                }
            }

            BigDecimal projectLenth = dy.getBigDecimal("projectlenth");
            if (!HRObjectUtils.isEmpty(projectLenth) && projectLenth.compareTo(BigDecimal.valueOf(0L)) < 0) {
                addErrorMsg(dy, ResManager.loadKDString("项目时长应为非负数字。", "HRPIEmpproexpInitService_1", "hrmp-hrpi-business", new Object[0]));
            }

        });
    }
}
