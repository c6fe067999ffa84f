/*
 * Checks work-experience rows before import: the start date must not be after the end date, and
 * subordinate count and tenure must not be negative. Each check runs independently, so one row can
 * collect several messages through addErrorMsg before the base class filters it.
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

/**
 * 个人经历初始化服务
 */
public class HRPIPreworkexpInitService extends HRPIPersonAttachCommonInitService {

    /**
     * 个人经历额外校验：任职时长不能小于0
     * 个人经历额外校验：开始日期早于结束日期
     * 个人经历额外校验：下属人数为非负整数
     */
    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        // Overrides without calling super, whose version only logs.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        data.forEach(dy -> {
            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            // Dates are compared only when both are present, so a row missing either date passes
            // this check.
            if (!HRObjectUtils.isEmpty(startDate) && !HRObjectUtils.isEmpty(endDate)) {
                // When dayAfter(startDate, endDate) returns true, the row gets the
                // start-versus-end message.
                boolean flag = HRDateTimeUtils.dayAfter(startDate, endDate);
                if (flag) {
                    this.addErrorMsg(dy, ResManager.loadKDString("开始日期应早于等于结束日期。", "HRPIPreworkexpInitService_0", "hrmp-hrpi-business"));
                }
            }
            Long subordinates = dy.getLong("subordinates");
            // Zero subordinates is accepted; only negative values fail.
            if (!HRObjectUtils.isEmpty(subordinates) && subordinates < 0) {
                this.addErrorMsg(dy, ResManager.loadKDString("下属人数应为非负整数。", "HRPIPreworkexpInitService_1", "hrmp-hrpi-business"));
            }
            BigDecimal tenureTime = dy.getBigDecimal("tenuretime");
            // A null tenure skips the check and zero passes, while -0.5 adds an error.
            if (tenureTime != null && tenureTime.compareTo(BigDecimal.valueOf(0)) < 0) {
                this.addErrorMsg(dy, ResManager.loadKDString("任职时长应为非负数字。", "HRPIPreworkexpInitService_2", "hrmp-hrpi-business"));
            }
        });
    }
}
