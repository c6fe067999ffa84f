/*
 * Computes the year span between two dates by delegating to HRPerserlenHelper.calcYearsDiffNew,
 * returning zero instead when either date is null or the pair is reversed.
 */
package kd.hrmp.hrpi.business.helper.revise;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;

public class BusinessUtils {
    private static final Log LOGGER = LogFactory.getLog(BusinessUtils.class);

    /**
     * 计算两个日期之间的年限差，保留 1 位小数
     */
    public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
        return calcYearsDiff(dateO, dateT, 1);
    }

    /**
     * 计算两个日期之间的年限差，任一日期为空或 dateO 早于 dateT 时返回 0
     */
    public static BigDecimal calcYearsDiff(Date dateO, Date dateT, Integer scale) {
        // dateO must be the later date: a reversed pair, like a null, yields zero rather than a
        // negative span.
        if(null == dateO || null == dateT || dateO.before(dateT)){
            LOGGER.error("date calculate failed , we will return zero");
            return BigDecimal.ZERO;
        }else{
            return HRPerserlenHelper.calcYearsDiffNew(dateO, dateT, scale);
        }
    }
}
