/*
 * Saves and reads hrpi_syncintelog rows, with each method creating its own helper. Retry
 * candidates are rows with status "0" or "3" whose calltimes is below RETRY_TIMES. They are read
 * either by employee or page by page in ascending id order.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;

/**
 * hrpi_syncintelog 持久层
 */
public class InteSyncLogRespository {

    /**
     * Call limit. Both retry queries use "<", so a row with calltimes 3 is excluded.
     */
    private static final int RETRY_TIMES = 3;

    /**
     * 保存日志
     */
    public static Object[] save(DynamicObjectCollection logs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_syncintelog");
        // Returns whatever the helper's save reports for the collection.
        return helper.save(logs);
    }

    /**
     * 保存日志
     */
    public static Object[] save(DynamicObject[] logs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_syncintelog");
        return helper.save(logs);
    }

    /**
     * 按员工查询需要同步的日志
     */
    public static DynamicObject[] queryNeedSyncLogsByEmployee(List<Long> employeeIds){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_syncintelog");
        // Selects every property of the log entity.
        String selectFields = DynamicTransformUtil.getDynamicPropString("hrpi_syncintelog");

        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(new QFilter("status", "in", Arrays.asList("0", "3")));
        filter.and(new QFilter("calltimes", "<", RETRY_TIMES));

        return helper.query(selectFields, new QFilter[]{filter});
    }


    /**
     * 按状态查询日志
     */
    private static DynamicObject[] queryLogsByUserAndStatus(List<String> status) {
        // Reads all rows in the given statuses, with no employee or call-count bound.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_syncintelog");
        String selectFields = DynamicTransformUtil.getDynamicPropString("hrpi_syncintelog");
        QFilter filter = new QFilter("status", "in", status);
        return helper.query(selectFields, new QFilter[]{filter});
    }

    /**
     * 按id分页查询需要重试的日志
     */
    public static DynamicObject[] queryRetryLogsPageLimit(Long preLastId, int pageSize) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_syncintelog");
        String selectFields = DynamicTransformUtil.getDynamicPropString("hrpi_syncintelog");
        // Keyset paging: pass 0 or a smaller id for the first page, then the last id of each page.
        // For example, if a page ends at id 500, the next call passes 500 and gets rows after it,
        // sorted ascending and capped at pageSize.
        QFilter filter = new QFilter("id", ">", preLastId);
        filter.and(new QFilter("status", "in", Arrays.asList("0", "3")));
        filter.and(new QFilter("calltimes", "<", RETRY_TIMES));
        return helper.query(selectFields, new QFilter[]{filter},"id asc",pageSize);
    }

}
