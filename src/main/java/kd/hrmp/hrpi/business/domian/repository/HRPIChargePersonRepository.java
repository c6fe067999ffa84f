/*
 * Reads organization head records from the hrpi_chargeperson entity, filtering by admin
 * organization, depemp (the chargeperson reference), person, position, record id and date. Each
 * method builds QFilter conditions and hands them to the inherited serviceHelper, so every result
 * comes from that one entity. Query variants pass a field list, while load variants pass only
 * filters. Date checks use effdt as an inclusive start and leffdt as the end, and most methods
 * also limit datastatus to "1", or to "1" and "2". One shared instance is reached through
 * getInstance, and isDepEmpAreCharge builds its answer on queryChargeByDepEmps.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 机构负责人资源库
 */
public class HRPIChargePersonRepository extends HRPIBaseRepository {

    /**
     * Binds this repository to the hrpi_chargeperson entity, which the inherited serviceHelper
     * then queries; callers can also use the shared instance from getInstance.
     */
    public HRPIChargePersonRepository() {
        super("hrpi_chargeperson");
    }

    /**
     * 单例内部类
     */
    private static class ChargePersonInstance {
        /**
         * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, not when the
         * outer class loads.
         */
        private static final HRPIChargePersonRepository INSTANCE = new HRPIChargePersonRepository();
    }

    /**
     * 单例获取
     */
    public static HRPIChargePersonRepository getInstance() {
        return HRPIChargePersonRepository.ChargePersonInstance.INSTANCE;
    }

    /**
     * 根据机构id和日期查询负责人
     *
     * @param selectField 指定查询字段
     * @param adminOrgId  机构id
     * @param queryDate   查询日期
     * @return
     */
    public DynamicObject[] queryEffChargeByOrgId(String selectField, List<Long> adminOrgId, Date queryDate) {
        // Keeps records in effect on queryDate with status "1", using effdt <= queryDate < leffdt.
        // For a record from day 1 with leffdt day 10, queryDate day 9 matches and day 10 does not.
        QFilter filter = new QFilter("adminorg", QCP.in, adminOrgId);
        // Each and() adds to filter itself, which is why the return values are never reassigned.
        filter.and("effdt", QCP.less_equals, queryDate);
        filter.and("leffdt", QCP.large_than, queryDate);
        filter.and("datastatus", QCP.equals, "1");
        DynamicObject[] result = serviceHelper.query(selectField, new QFilter[]{filter});
        return result;
    }

    /**
     * 根据机构id和日期查询负责人(查询生效和暂存数据)
     *
     * @param selectField 指定的字段
     * @param adminOrgId  机构id
     * @param queryDate   查询日期
     * @return
     */
    public DynamicObject[] queryChargeByOrgIdAndDate(String selectField, List<Long> adminOrgId, Date queryDate) {
        QFilter filter = new QFilter("adminorg", QCP.in, adminOrgId);
        filter.and("effdt", QCP.less_equals, queryDate);
        filter.and("leffdt", QCP.large_than, queryDate);
        // Uses the same half-open date window as queryEffChargeByOrgId, but accepts status "2" as
        // well as "1".
        filter.and("datastatus", QCP.in, new String[]{"1", "2"});
        DynamicObject[] result = serviceHelper.query(selectField, new QFilter[]{filter});
        return result;
    }

    /**
     * 根据人员id和日期查询负责人
     *
     * @param selectField 指定查询字段
     * @param personIds   人员
     * @param queryDate   查询日期
     * @return
     */
    @SdkDeprecated
    public DynamicObject[] queryEffChargeByPersonId(String selectField, List<Long> personIds, Date queryDate) {
        // Matches on the person behind the chargeperson reference rather than on the depemp id,
        // with the same window and statuses as queryChargeByOrgIdAndDate.
        QFilter filter = new QFilter("chargeperson.person", QCP.in, personIds);
        filter.and("effdt", QCP.less_equals, queryDate);
        filter.and("leffdt", QCP.large_than, queryDate);
        filter.and("datastatus", QCP.in, new String[]{"1", "2"});
        DynamicObject[] result = serviceHelper.query(selectField, new QFilter[]{filter});
        return result;
    }

    /**
     * 查询人员机构任职期在时间范围内的机构负责人
     * @param selectField 指定查询字段
     * @param personIds   人员
     * @param beginDate   开始日期
     * @param endDate     结束日期
     * @param adminOrgIds 机构id
     * @return
     */

    public DynamicObject[] queryEffChargeByPersonAndOrgAndDate(String selectField, Collection<Long> personIds,
                                                               Date beginDate, Date endDate, Collection<Long> adminOrgIds) {
        //生效日期小于等于结束日期，失效日期大于等于开始日期
        QFilter effdtFilter = new QFilter("effdt", QCP.less_equals, endDate).and("leffdt", QCP.large_equals, beginDate);
        // Together with effdtFilter this keeps records whose effdt..leffdt range overlaps
        // beginDate..endDate, with both ends inclusive. For begin day 5 and end day 8, a record
        // from day 8 to 20 and one from day 1 to 5 are kept, but one starting day 9 is not.
        QFilter qFilterPerson = new QFilter("chargeperson.person.id", QCP.in, personIds);
        QFilter qFilterOrg = new QFilter("adminorg.id", QCP.in, adminOrgIds);
        QFilter qFilterStatus = new QFilter("datastatus", QCP.in, new String[]{"1", "2"});
        // The filters in the array are combined as one AND condition, so a record must match
        // person, organization, status and date range at once.
        DynamicObject[] qry = serviceHelper.query(selectField, new QFilter[]{qFilterStatus, qFilterPerson, qFilterOrg, effdtFilter});
        return qry;
    }

    /**
     * 根据机构id和日期查询负责人(查询历史包含生效和暂存)
     *
     * @param selectField 指定的字段
     * @param adminOrgId  机构id
     * @param queryDate   查询日期
     * @return
     */
    public DynamicObject[] queryPastChargeByOrgId(String selectField, List<Long> adminOrgId, Date queryDate) {
        // Only the start date is bounded, so records that ended before queryDate come back along
        // with current ones; only records starting after queryDate are left out.
        QFilter filter = new QFilter("adminorg.id", QCP.in, adminOrgId);
        filter.and("effdt", QCP.less_equals, queryDate);
        filter.and("datastatus", QCP.in, new String[]{"1", "2"});
        DynamicObject[] result = serviceHelper.query(selectField, new QFilter[]{filter});
        return result;
    }

    /**
     * 根据任职 Id 获取生效的负责人
     *
     * @param depEmpSet
     * @return
     */
    public DynamicObject[] loadEffByDepEmp(Set<Long> depEmpSet) {
        // chargeperson is compared directly with depemp ids, and only status "1" rows are loaded,
        // with no date condition.
        QFilter depEmpFilter = new QFilter("chargeperson", QCP.in, depEmpSet);
        QFilter effectingFilter = new QFilter("datastatus", QCP.equals, "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{depEmpFilter, effectingFilter});
    }

    /**
     * 加载机构负责人列表
     *
     * @param depEmpSet   任职id集合
     * @param adminOrgId 机构id
     * @return
     */
    public DynamicObject[] loadEffByDepEmp(Set<Long> depEmpSet, long adminOrgId) {
        QFilter depEmpFilter = new QFilter("chargeperson", QCP.in, depEmpSet);
        QFilter effectingFilter = new QFilter("datastatus", QCP.equals, "1");
        // Narrows the previous overload to one organization.
        QFilter adminFilter = new QFilter("adminorg.id", QCP.equals, adminOrgId);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{depEmpFilter, effectingFilter, adminFilter});
    }

    /**
     * Filters chargeperson.id by depemp ids across several organizations, status "1" only.
     */
    public DynamicObject[] loadEffByPersonAndAdminOrg(Set<Long> depEmpIdSet, Set<Long> adminOrgId) {
        QFilter adminOrgFilter = new QFilter("adminorg.id", QCP.in, adminOrgId);
        QFilter idFilter = new QFilter("chargeperson.id", QCP.in, depEmpIdSet);
        QFilter effectingFilter = new QFilter("datastatus", QCP.equals, "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, adminOrgFilter, effectingFilter});
    }



    public DynamicObject[] loadEffingByPersonAndAdminOrg(Set<Long> depEmpIdSet, Set<Long> adminOrgId) {
        QFilter adminOrgFilter = new QFilter("adminorg.id", QCP.in, adminOrgId);
        QFilter idFilter = new QFilter("chargeperson.id", QCP.in, depEmpIdSet);
        // Differs from loadEffByPersonAndAdminOrg only by also accepting status "2".
        QFilter effectingFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, adminOrgFilter, effectingFilter});
    }

    public DynamicObject loadOneById(long id) {
        return serviceHelper.loadSingle(id);
    }

    /**
     * Only the id is filtered, so rows of every status and date are returned.
     */
    public DynamicObject[] queryOriginalByIdList(String selectFields, List<Long> idList) {
        QFilter idFilter = new QFilter("id", QCP.in, idList);
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{idFilter});
    }

    /**
     * 根据任职和机构Id，查询负责人
     *
     * @param selectField
     * @param depEmpIdSet
     * @param adminOrgId
     * @return
     */
    public DynamicObject[] queryChargeByDepEmpAndAdminOrg(String selectField, Set<Long> depEmpIdSet, Set<Long> adminOrgId, QFilter others) {
        // The caller's extra condition is ANDed with the depemp, organization and status filters
        // built here.
        QFilter adminOrgFilter = new QFilter("adminorg.id", QCP.in, adminOrgId);
        QFilter idFilter = new QFilter("chargeperson", QCP.in, depEmpIdSet);
        String[] dataStatus = new String[]{"1", "2"};
        QFilter effectingFilter = new QFilter("datastatus", QCP.in, dataStatus);

        return serviceHelper.query(selectField, new QFilter[]{idFilter, adminOrgFilter, effectingFilter, others});
    }

    /**
     * 根据任职集合，获取任职对应原来的负责人信息
     * @param selectFields
     * @param depEmpSet
     * @return
     */
    public DynamicObject[] queryOriginalChargeByDepEmps(String selectFields, Set<Long> depEmpSet) {
        // Uses the same depemp and status "1" conditions as queryChargeByDepEmps, but reads
        // through queryOriginalArray.
        QFilter depEmpFilter = new QFilter("chargeperson", QCP.in, depEmpSet);
        QFilter effectingFilter = new QFilter("datastatus", QCP.equals, "1");
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{depEmpFilter, effectingFilter});
    }

    /**
     * 根据任职集合，获取任职对应的负责人信息
     * @param selectFields
     * @param depEmpSet
     * @return
     */
    public DynamicObject[] queryChargeByDepEmps(String selectFields, Set<Long> depEmpSet) {
        QFilter depEmpFilter = new QFilter("chargeperson", QCP.in, depEmpSet);
        QFilter effectingFilter = new QFilter("datastatus", QCP.equals, "1");
        return serviceHelper.query(selectFields, new QFilter[]{depEmpFilter, effectingFilter});
    }

    /**
     * 判断任职是否是其所在机构的负责人，每个任职都返回结果。
     * @param depEmpSet
     * @return
     */
    public Map<Long, Boolean> isDepEmpAreCharge(Set<Long> depEmpSet) {
        // Loads status "1" head records for the given depemps with no date condition, so records
        // outside the current window still count.
        DynamicObject[] dynamicObjects = queryChargeByDepEmps("id, chargeperson,adminorg.id", depEmpSet);
        // Keeps a record only when the organization it heads equals the depemp's own organization,
        // then maps chargeperson.id to true. The merge function keeps the first value when one
        // depemp has several kept records, so toMap does not throw on the duplicate key.
        Map<Long, Boolean> result = Arrays.stream(dynamicObjects)
                .filter(dy -> dy.getLong("adminorg.id") == dy.getLong("chargeperson.adminorg.id"))
                .collect(Collectors.toMap(dy -> dy.getLong("chargeperson.id"), dy -> true, (v, v2) -> v));
        // Adds false for each requested id with no kept record, so every input id gets an entry.
        // For {10, 20}, where 10 heads its own organization and 20 heads another one, the result
        // is {10=true, 20=false}.
        depEmpSet.forEach(depEmpId -> {
            result.putIfAbsent(depEmpId, false);
        });
        return result;
    }

    /**
     * 根据职位id获取生效状态的负责人
     *
     * @param positionIdSet
     * @return
     */
    public DynamicObject[] loadByPositionIds(Set<Long> positionIdSet) {
        // Matches heads by the position on their depemp, status "1" only.
        QFilter positionFilter = new QFilter("chargeperson.position.id", QCP.in, positionIdSet);
        QFilter effectingFilter = new QFilter("datastatus", QCP.equals, "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{positionFilter, effectingFilter});
    }

    /**
     * 根据职位id集合数据状态在（1，2）的负责人数据集合
     *
     * @param positionIdSet
     * @return
     */
    public DynamicObjectCollection queryByPositionIds(Set<Long> positionIdSet) {
        QFilter positionFilter = new QFilter("chargeperson.position.id", QCP.in, positionIdSet);
        String[] dataStatus = new String[]{"1", "2"};
        QFilter effectingFilter = new QFilter("datastatus", QCP.in, dataStatus);
        // The field list is fixed here, so callers that read other fields must add them.
        return serviceHelper.queryOriginalCollection("id,datastatus,chargeperson.id,effdt,leffdt,adminorg.id",
                new QFilter[]{positionFilter, effectingFilter});
    }

    /**
     * 根据机构id和日期查询失效日期不早于该日期的负责人(查询生效和暂存数据)
     *
     * @param adminOrgId  机构id
     * @param queryDate   查询日期
     * @return
     */
    public DynamicObject[] queryChargeManByOrgIdAndDate(Set<Long> adminOrgId, Date queryDate) {
        // Only leffdt >= queryDate is checked, so records starting after queryDate are included. A
        // record ending exactly on queryDate also matches here, unlike with the strict check in
        // queryEffChargeByOrgId.
        QFilter filter = new QFilter("leffdt", QCP.large_equals, queryDate);
        QFilter filter1 = new QFilter("adminorg.id", QCP.in, adminOrgId);
        QFilter filter2 = new QFilter("datastatus", QCP.in, new String[]{"1", "2"});
        DynamicObject[] result = serviceHelper.query("adminorg, chargeperson, pernontsprop, isagencycharge, effdt, leffdt, datastatus, ismain", new QFilter[]{filter2, filter1, filter});
        return result;
    }

    /**
     * Loads by primary keys with no status or date filter.
     */
    public DynamicObject[] loadByPks(Object[] pks) {
        return serviceHelper.loadDynamicObjectArray(pks);
    }
}
