/*
 * Validates training-record rows for initialization. When both dates are given, the start date
 * must be before the end date. Training length, class hours and cost must each be non-negative
 * when present. Every rule runs on its own and reports through addErrorMsg, so one row can receive
 * up to four errors.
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

public class HRPIEmptrainFileInitService extends HRPIPersonAttachCommonInitService {

    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap){
        // Only the "data" entry of dysMap is read; the map parameter is unused.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        data.forEach(dy -> {
            // 校验开始日期是否早于结束日期
            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            // Both dates must be present for the comparison; a row with one date missing passes
            // this rule.
            if (!HRObjectUtils.isEmpty(startDate) && !HRObjectUtils.isEmpty(endDate)) {
                if (!HRDateTimeUtils.dayBefore(startDate, endDate)) {
                    addErrorMsg(dy, ResManager.loadKDString("开始日期应早于结束日期。", "HRPIEmptrainFileInitService_0", "hrmp-hrpi-business", new Object[0]));
                }
            }

            BigDecimal trainLength = dy.getBigDecimal("trainlength");
            // Zero is accepted because only compareTo below 0 fails: -1 against 0 gives -1 and is
            // rejected, while 0 gives 0 and passes. An empty value skips the rule.
            if (!HRObjectUtils.isEmpty(trainLength) && trainLength.compareTo(BigDecimal.valueOf(0L)) < 0) {
                addErrorMsg(dy, ResManager.loadKDString("培训时长(月)应为非负数。", "HRPIEmptrainFileInitService_1", "hrmp-hrpi-business", new Object[0]));
            }

            BigDecimal classHour = dy.getBigDecimal("classhour");
            // Class hours follow the same rule: empty is skipped, zero passes and any negative
            // value is reported.
            if (!HRObjectUtils.isEmpty(classHour) && classHour.compareTo(BigDecimal.valueOf(0L)) < 0) {
                addErrorMsg(dy, ResManager.loadKDString("培训课时应为非负数字。", "HRPIEmptrainFileInitService_2", "hrmp-hrpi-business", new Object[0]));
            }

            BigDecimal cost = dy.getBigDecimal("cost");
            // Cost uses the same non-negative rule, checked after the other fields, so its message
            // comes last for a row.
            if (!HRObjectUtils.isEmpty(cost) && cost.compareTo(BigDecimal.valueOf(0L)) < 0) {
                addErrorMsg(dy, ResManager.loadKDString("培训费用应为非负数字。", "HRPIEmptrainFileInitService_3", "hrmp-hrpi-business", new Object[0]));
            }

        });

    }
}
