/*
 * Sums service length per employee master id for a list of service-continuation records.
 * calcEmpentrelContinuation collects the master ids, looks up the current employee versions, then
 * loads their current service-experience records and groups them by master id. For each
 * continuation record it walks that person's experiences newest first, adding year spans plus
 * adjustments through calcServiceLength until an experience whose scheme is not "2" ends the walk.
 * Both calcServiceLength overloads round to the servicelength field's scale and can also write the
 * result onto a passed object.
 */
package kd.hrmp.hrpi.business.helper.revise;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;

@Deprecated
public class CalServiceLengthHandler {
    private static final Log LOGGER = LogFactory.getLog(CalServiceLengthHandler.class);
    /**
     * Query helpers bound to the experience and employee entities, shared by every call.
     */
    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 计算服务时长连续计算的服务时长
     * @param continuationDys 服务连续数据
     * @param calFirstAdjTime 为 1 时当前经历也计入调整服务时长
     * @param judgeTime 为 1 时忽略开始日期晚于服务连续开始日期的经历
     * @return 服务连续数据中每个人员所对应的服务时长
     */
    @Deprecated
    public static Map<Long, BigDecimal> calcEmpentrelContinuation(List<DynamicObject> continuationDys, String calFirstAdjTime, String judgeTime) {
        // Keyed by employee master id; it stays empty when there are no records, no matching
        // current employees or no current experiences.
        Map<Long, BigDecimal> totalServiceLengthMap = new HashMap<>(16);
        if (continuationDys.size() == 0)
            return totalServiceLengthMap;

        // 服务连续数据中人员的主数据id
        Set<Long> empMid = continuationDys.stream().filter(conDy -> conDy.getLong("employee.mid") !=0).map(conDy -> conDy.getLong("employee.mid")).collect(Collectors.toSet());
        // 按主数据id查询当前版本的人员
        DynamicObject[] empMidDys = queryEmployeeByMid(empMid);
        if (empMid.size() == 0 || HRArrayUtils.isEmpty(empMidDys))
            return totalServiceLengthMap;
        // Master ids are turned into current employee ids because experiences are filtered by
        // employee id; the results are then regrouped by the employee's master id.
        Set<Long> empIds = Arrays.stream(empMidDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] oldEmpentrelDys = queryEmpentrelByEmpId(empIds);
        if (HRArrayUtils.isEmpty(oldEmpentrelDys))
            return totalServiceLengthMap;
        Map<Long, List<DynamicObject>> midEmpentrelMap = Arrays.stream(oldEmpentrelDys).collect(Collectors.groupingBy(conDy -> conDy.getLong("employee.mid")));
        // 遍历每个人员，计算出服务连续的服务时长
        for (DynamicObject conDy : continuationDys) {
            // 服务连续属于哪一段服务经历
            long lastId = conDy.getLong("boid");
            long mid = conDy.getLong("employee.mid");
            Date continuationStartDate = conDy.getDate("startdate");
            List<DynamicObject> oldEmpentrelTmpDys = midEmpentrelMap.get(mid);
            if (oldEmpentrelTmpDys == null || oldEmpentrelTmpDys.size() == 0)
                continue;
            // 按开始日期倒序
            oldEmpentrelTmpDys.sort(CalServiceLengthHandler::compare);
            // Reset for each continuation record, so its total replaces any earlier value stored
            // under the same master id.
            BigDecimal lastServiceLength = new BigDecimal(0);
            for (DynamicObject oldEmpentrelDy : oldEmpentrelTmpDys) {
                Date startDate =  oldEmpentrelDy.getDate("startdate");
                // 跳过开始日期晚于服务连续开始日期的经历
                if ("1".equals(judgeTime) && continuationStartDate.before(startDate)) {
                    continue;
                }
                long oldId = oldEmpentrelDy.getLong("boid");
                BigDecimal adjustLength = oldEmpentrelDy.getBigDecimal("adjustlength");
                // 服务连续所属的经历：未处于状态 1020 时以当前日期作为结束日期
                if(lastId == oldId){
                    Date endDate = new Date();
                    long statusPro = oldEmpentrelDy.getLong("labrelstatusprd.id");
                    if (statusPro == 1020) {
                        endDate = oldEmpentrelDy.getDate("enddate");
                    }
                    // The matched experience's adjustment is added only when calFirstAdjTime is
                    // "1"; otherwise only its year span counts.
                    if ("1".equals(calFirstAdjTime)) {
                        lastServiceLength = lastServiceLength.add(calcServiceLength(startDate, endDate, adjustLength, null));
                    } else {
                        lastServiceLength = lastServiceLength.add(calcServiceLength(startDate, endDate, null));
                    }
                } else {
                    // Earlier experiences lacking either date are skipped but do not end the walk.
                    Date endDate = oldEmpentrelDy.getDate("enddate");
                    if(startDate == null || endDate == null){
                        continue;
                    }
                    // Older experiences always include their adjustment, e.g. a 2.5-year span with
                    // an adjustment of 0.5 adds 3.0.
                    lastServiceLength = lastServiceLength.add(calcServiceLength(startDate, endDate, adjustLength, null));
                    // 服务年限方案不为 2 时不再累加更早的经历
                    String serviceAgeScheme = oldEmpentrelDy.getString("serviceagescheme");
                    // The check comes after the addition, so the experience that ends the walk is
                    // itself counted.
                    if (!"2".equals(serviceAgeScheme)) {
                        break;
                    }
                }
            }
            totalServiceLengthMap.put(mid, lastServiceLength);
        }
        return totalServiceLengthMap;
    }

    private static int compare(DynamicObject o1, DynamicObject o2) {
        Date startdate1 = o1.getDate("startdate");
        Date startdate2 = o2.getDate("startdate");
        // Orders by descending start date so the newest experience is visited first; one without
        // a start date comes last.
        if (startdate1 == null || startdate2 == null) {
            return startdate1 == startdate2 ? 0 : (startdate1 == null ? 1 : -1);
        }
        return startdate2.compareTo(startdate1);
    }

    /**
     * 计算某段经历的总服务时长
     * @param startdate 开始日期
     * @param endDate 结束日期
     * @param adjustlength 调整服务时长
     * @param dynamicObject  供职服务DYNAMIC对象
     * @return 总服务时长
     */
    public static BigDecimal calcServiceLength(Date startdate, Date endDate, BigDecimal adjustlength, DynamicObject dynamicObject) {
        // The scale comes from the servicelength field's metadata so the result matches the stored
        // precision. The end date goes first because calcYearsDiff returns zero when its first
        // date is the earlier one.
        int scale = BusinessDataUtil.getFieldScale("hrpi_empentrel", "servicelength");
        BigDecimal years = BusinessUtils.calcYearsDiff(endDate, startdate, scale);
        BigDecimal serviceLength = years.add(adjustlength);
        // Writes the total onto the object only when one is given; the calls in this class pass
        // null and use only the return value.
        if(dynamicObject != null)
        dynamicObject.set("servicelength", serviceLength);
        return serviceLength;
    }

    /**
     * Same as the four-argument form but without an adjustment, so the result is the bare year
     * span.
     */
    public static BigDecimal calcServiceLength(Date startdate, Date endDate, DynamicObject dynamicObject) {
        int scale = BusinessDataUtil.getFieldScale("hrpi_empentrel", "servicelength");
        BigDecimal serviceLength = BusinessUtils.calcYearsDiff(endDate, startdate, scale);
        if(dynamicObject != null)
            dynamicObject.set("servicelength", serviceLength);
        return serviceLength;
    }

    /**
     * 查询指定人员当前版本的服务经历
     */
    private static DynamicObject[] queryEmpentrelByEmpId(Set<Long> empIds){
        // Only current versions are read, and the employee field is matched against employee ids
        // rather than master ids.
        QFilter qFilter = new QFilter("iscurrentversion","=", "1");
        QFilter midFilter = new QFilter("employee", "in", empIds);
        return EMPENTREL_HELPER.query("id,boid,person,entservicelen,employee.mid,servicelength,adjustlength," +
                        "startdate,enddate,iscurrentversion,serviceagescheme,boid,labrelstatusprd",
                new QFilter[] {qFilter, midFilter});
    }
    /**
     * 查询人员主数据
     */
    private static DynamicObject[] queryEmployeeByMid(Set<Long> empMid) {

        // Restricts the lookup to current versions so each master id resolves to its current
        // employee record.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");

        QFilter midFilter = new QFilter("mid", "in", empMid);

        return EMPLOYEE_HELPER.query("id,mid", new QFilter[]{qFilter, midFilter});
    }

    @Deprecated
    public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
        // Delegates to BusinessUtils, which applies its default scale of one decimal place.
        return BusinessUtils.calcYearsDiff(dateO, dateT);
    }

}
