/*
 * Reads and saves employee position records in the hrpi_empposorgrel entity through one static
 * HRBaseServiceHelper shared by all methods, and reads version rows of any entity through
 * RepositoryUtil. Batch readers page by key: the caller passes the last id or person id from the
 * previous batch and gets up to batchCount rows after it, in ascending order; a batch by person id
 * also holds the rest of its last person's rows. Most readers add QFilterUtil's init-status,
 * data-status and current-version filters.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 人员任职信息资源库
 **/
public class HRPIEmpposRepository {
    private static final Log LOGGER = LogFactory.getLog(HRPIEmpposRepository.class);
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empposorgrel");
    /**
     * Default field list for batchQueryEmppos; the getVidByBoId parameter of the same name hides
     * it there.
     */
    private static final String selProp =
            "id,name,adminorg.id,adminorgvid.id,position,positionvid.id,stdposition.id,stdpositionvid.id,job.id,jobvid.id,businessstatus,startdate,enddate,apositiontype";


    /**
     * 批量查询人员任职信息
     *
     * @param id 处理到上次查询到的id
     */
    public static DynamicObject[] batchQueryEmppos(long id, int batchCount) {
        // Only rows whose adminorgvid.id is 0 are read. With id 500 and batchCount 100, up to 100
        // such rows with id above 500 come back, ordered by id, and passing the last returned id
        // fetches the next page.
        QFilter filter = new QFilter("adminorgvid.id", QCP.equals, 0L);
        QFilter[] qFilters = new QFilter[]{new QFilter("id", QCP.large_than, id), filter};
        return helper.query(selProp, qFilters, "id", batchCount);
    }

    /**
     * 批量查询人员任职信息(增加当前人员id 查询条件)
     *
     * @param qFilters 查询条件
     * @param personId 人员id
     * @param batchCount 批量查询数量
     * @return
     */
    public static DynamicObject[] batchQueryAllEmpPos(QFilter qFilters, Long personId, Integer batchCount) {
        // and() adds these conditions to the caller's qFilters object itself, so the caller's
        // filter still carries them after the call returns.
        qFilters.and(new QFilter("person.id", QCP.large_than, personId));
        qFilters.and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());
        // Rows are sorted by person.id, so the last row's person id can start the next batch.
        String selectField = "id, job, position, person";
        DynamicObject[] batch = helper.query(selectField, new QFilter[]{qFilters}, "person.id", batchCount);
        // A full batch may end inside the last person's rows, so the rest of that person's rows
        // are added.
        if (batch.length > 0 && batch.length == batchCount) {
            List<Object> readIds = Arrays.stream(batch).map(DynamicObject::getPkValue).collect(Collectors.toList());
            batch = ArrayUtils.addAll(batch, helper.query(selectField, new QFilter[]{qFilters,
                    new QFilter("person.id", QCP.equals, batch[batch.length - 1].getLong("person.id")), new QFilter("id", QCP.not_in, readIds)}));
        }
        return batch;
    }

    /**
     * 根据人员工号批量查询人员任职信息
     *
     * @param empNumberList 人员工号列表
     * @return
     */
    public static DynamicObject[] batchQueryEmpPosByNumber(List<String> empNumberList) {
        // Returns every current row matching the numbers, with no batch limit.
        QFilter filter = new QFilter("person.number", QCP.in, empNumberList);
        filter.and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());
        String selectField = "id, person, depemp, employee, adminorg, apositiontype, position, job, stdposition, startdate, enddate";
        return helper.query(selectField, new QFilter[]{filter});
    }

    /**
     * 根据任职Id获取版本记录
     *
     * @param entityName
     * @param selProp
     * @param boids
     * @param filters
     * @return
     */
    public static Map<Long, List<DynamicObject>> getVidByBoId(String entityName, String selProp, List<Long> boids, List<QFilter> filters) {
        // Empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(boids)) {
            return new HashMap<>();
        }
        List<QFilter> allFilter = new ArrayList<>();

        // The boid, initstatus and iscurrentversion conditions always apply, and the caller's
        // filters are ANDed after them.
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, '0');
        QFilter boidFilter = new QFilter("boid", QCP.in, boids).and(initStatusFilter).and(currentVersionFilter);

        allFilter.add(boidFilter);
        allFilter.addAll(filters);

        DynamicObject[] dys = RepositoryUtil.getDynamicObjectCollection(selProp, entityName, allFilter.toArray(new QFilter[0]));
        if (dys != null && dys.length > 0) {
            // Groups rows by boid, so selProp must include boid; ids with no rows get no key.
            return Arrays.stream(dys).collect(Collectors.groupingBy(dy -> (dy.getLong("boid"))));
        }
        return new HashMap<>();
    }

    /**
     * 保存人员任职数据
     *
     * @param dys
     */
    public static void saveEmppos(List<DynamicObject> dys) {
        // Saves all objects in one call.
        helper.save(dys.toArray(new DynamicObject[0]));
    }


    /**
     * <p>
     * 根据任职id批量查询人员任职信息
     * </p>
     *
     * @param depEmpIdList   任职id列表
     * @param selectProperties 查询属性
     * @return kd.bos.dataentity.entity.DynamicObject[] 任职信息列表
     */
    public static DynamicObject[] batchQueryAllEmpPosByDepEmp(List<Long> depEmpIdList, String selectProperties) {
        // Applies the same three standard filters as the other readers, limited to the given
        // depemp ids.
        QFilter depEmpFilter = new QFilter("depemp", QCP.in, depEmpIdList);
        depEmpFilter.and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());
        return helper.query(selectProperties, new QFilter[]{depEmpFilter});
    }
}
