/*
 * Computes tenure-style year figures and ages for HR person records. Every tenure method funnels
 * into the four-argument getDateDiff, which adds an optional manual adjustment to
 * HRPerserlenHelper.calcYearsDiffNew between a start date and either the current time or a given
 * business date. The decimal scale passed along is either fixed at 1 or read from entity metadata
 * through getFieldScale, so the result matches the precision of the target field.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class BusinessDataUtil {

    private static final Log LOGGER = LogFactory.getLog(BusinessDataUtil.class);

    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper(
            "hrpi_empentrel");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER  = new HRBaseServiceHelper(
            "hrpi_employee");


    /**
     * businessdate-joinworktime
     *
     *  @param joinWorkTime
     *  @param adjustLength
     * @return
     */
    public static BigDecimal getWorkYear(Date joinWorkTime, BigDecimal adjustLength) {
        // Measures up to the current time at the scale declared on the workyear field of
        // hrpi_perserlen, unlike the overload below, which always uses scale 1.
        return getDateDiff(new Date(), joinWorkTime, adjustLength,
                getFieldScale("hrpi_perserlen", "workyear"));
    }

    /**
     * businessdate-joinworktime
     * @param businessDate
     * @param joinWorkTime
     * @param adjustLength
     * @return
     */
    public static BigDecimal getWorkYear(Date businessDate, Date joinWorkTime,
                                         BigDecimal adjustLength) {
        // Fixed scale 1; a null adjustLength counts as zero.
        return getDateDiff(businessDate, joinWorkTime, adjustLength);
    }

    /**
     * @param firstJoinComDate 集团入职日期
     * @param adjustComSerLen  集团调整服务年限
     * @return
     */
    public static BigDecimal getComServiceLength(Date firstJoinComDate, BigDecimal adjustComSerLen) {
        return getDateDiff(firstJoinComDate, adjustComSerLen);
    }

    /**
     * @param firstJoinComDate 集团入职日期
     * @param adjustComSerLen  集团调整服务年限
     * @return
     */
    public static BigDecimal getComServiceLength(Date businessDate, Date firstJoinComDate,
                                                 BigDecimal adjustComSerLen) {
        // Same as the two-argument form but measured up to businessDate instead of the current
        // time.
        return getDateDiff(businessDate, firstJoinComDate, adjustComSerLen);
    }

    /**
     * 服务年限
     * @param stateDate        入职日期
     * @param adjustTenuerLen  调整服务年限
     * @return
     */
    public static BigDecimal getServiceLength(Date stateDate, BigDecimal adjustTenuerLen) {
        return getDateDiff(stateDate, adjustTenuerLen);
    }

    /**
     * 服务年限
     */
    public static BigDecimal getServiceLength(Date businessDate, Date stateDate,
                                              BigDecimal adjustTenuerLen) {
        // The scale is looked up in metadata on every call; if servicelength is missing or not a
        // decimal field, the scale is 0.
        int scale = getFieldScale("hrpi_empentrel", "servicelength");
        return getDateDiff(businessDate, stateDate, adjustTenuerLen, scale);
    }

    /**
     * 年龄字段
     *
     *  @param birthday
     * @return
     */
    public static int getAge(Date birthday) {
        return calculateAgeData(birthday);
    }

    /**
     * 校验服务年限等日期--24小时为单位
     * @param startDate
     * @param adjustLength
     * @return
     */
    private static BigDecimal getDateDiff(Date startDate, BigDecimal adjustLength) {
        return getDateDiff(new Date(), startDate, adjustLength);
    }

    /**
     *
     * @param nowDate 业务日期可替换传入，不传默认当前时间
     * @param startDate
     * @param adjustLength
     * @return
     */
    private static BigDecimal getDateDiff(Date nowDate,Date startDate, BigDecimal adjustLength) {
        // Scale 1 is the default shared by every overload that does not read a field scale.
        return getDateDiff(nowDate,startDate,adjustLength,1);
    }

    /**
     * 根据天差值计算年
     **/
    private static BigDecimal getDateDiff(Date nowDate,Date startDate,BigDecimal adjustLength,Integer scale){
        BigDecimal lengthTime = adjustLength;
        // A null adjustment is treated as zero, so callers may pass an unset field directly; e.g.
        // adjustment 1.5 plus a computed difference of 2.3 gives 3.8.
        if(adjustLength == null){
            lengthTime = BigDecimal.ZERO;
        }
        BigDecimal diff = HRPerserlenHelper.calcYearsDiffNew(nowDate, startDate, scale);
        // BigDecimal.add keeps the larger of the two operand scales, so an adjustment with more
        // decimals than scale widens the result.
        return lengthTime.add(diff);
    }

    /**
     * 根据出生日期计算的年龄
     * @return
     */
    private static int calculateAgeData(Date birthday) {
        // A missing birthday yields age 0 rather than an exception.
        if (birthday == null) {
            return 0;
        }
        // toIntExact throws ArithmeticException if the returned difference does not fit in an int.
        return Math.toIntExact(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
    }

    public static Integer getFieldScale(String entityNumber, String fieldStr) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // A field that is absent or not a DecimalProp falls through to 0, i.e. whole-number
        // precision.
        if (properties.containsKey(fieldStr)) {
            IDataEntityProperty property = properties.get(fieldStr);
            if (property instanceof DecimalProp) {
                return ((DecimalProp) property).getScale();
            }
        }
        return 0;
    }
}
