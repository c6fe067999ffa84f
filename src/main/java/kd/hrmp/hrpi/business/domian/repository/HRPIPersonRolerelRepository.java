/*
 * Reads person-role relations, work roles and direct-superior relations through shared HR base
 * service helpers, building each query from an array of QFilters. Most lookups add the common
 * QFilterUtil filters for current version, data status and finished init status. The dated lookups
 * keep only rows whose date window covers the query date. Overloads without a date pass
 * DateUtil.getCurrentDate() to the dated version. Superior lookups regroup rows by the caller's
 * key into plain maps whose keys mirror person-role relation fields, while parent-role lookups
 * call a remote hbpm service.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * 人员角色仓库
 */
public class HRPIPersonRolerelRepository {

    /**
     * Records remote-service results, superior row counts and query failures.
     */
    private static final Log LOGGER = LogFactory.getLog(HRPIPersonRolerelRepository.class);

    /**
     * Helper for hrpi_personrolerel, the entity most methods here read; it is public so other
     * classes can share it.
     */
    public static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_personrolerel");
    /**
     * Helper for hrpi_empsuprel, read only by the superior lookups.
     */
    private static final HRBaseServiceHelper suprelHelper = new HRBaseServiceHelper("hrpi_empsuprel");
    /**
     * Used only to find which employee ids are in the required labour-relation state.
     */
    private static final HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
    /**
     * Work-role entity read by getMainChargeRole; it is public like serviceHelper.
     */
    public static final HRBaseServiceHelper workRoleHelp = new HRBaseServiceHelper("hbpm_workroleshr");

    /**
     * 根据组织id列表和日期获取主管人员信息，日期为空时查询当前有效数据
     * @param orgIdList 组织id列表
     * @param queryDate 查询日期
     * @return 在职主管的人员角色关系
     */
    @Deprecated
    public static List<DynamicObject> getMainChargePeoByOrgId( List<Long> orgIdList, Date queryDate) {
        QFilter mainchargeFilter = new QFilter("mainpeoincharge", QCP.equals, Boolean.TRUE);
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIdList);
        QFilter[] qFilters;
        // Without a date, the query also applies the data-status and status filters. The dated
        // branch leaves those two out and adds the date window instead.
        if (queryDate == null) {
            qFilters = new QFilter[]{mainchargeFilter, orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()};
        } else {
            //查询当前日期内有效的人员角色关系
            QFilter dateFilter = new QFilter("startdate", "<=", queryDate);
            // Both bounds are inclusive, so a relation that starts or ends on queryDate still
            // matches.
            dateFilter.and(new QFilter("enddate", ">=", queryDate));
            qFilters = new QFilter[]{mainchargeFilter, orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(), dateFilter};
        }
        // The rows go to filterLeaveOfMainCharge, so the caller gets a list, or null when no
        // employee passes the state check.
        DynamicObject[] queryResult = serviceHelper.query(
                "index,stdposition.id,stdposition.name,depemp.position,adminorg.id,businessstatus,role.name," +
                        "role.mainpeoincharge,startdate,enddate,person.number,person.name,person.headsculpture,person.id," +
                        "depemp.id,employee.id,employee.laborreltype.name,employee.laborrelstatus.name,depemp.postype.id," +
                        "depemp.postype.name,depemp.isprimary", qFilters);
        // 过滤员工-在职
        return filterLeaveOfMainCharge(queryResult);
    }

    /**
     * 过滤员工-在职
     *
     * @param queryResult 查询结果
     * @return 新的查询结果
     */
    private static List<DynamicObject> filterLeaveOfMainCharge(DynamicObject[] queryResult) {
        // 获取用工关系id集合
        List<Long> employIdList = Arrays.stream(queryResult)
                .distinct()
                .map(item -> item.getLong("employee.id")).collect(Collectors.toList());
        // 过滤参数为用工关系id，查询在职条件
        QFilter employIdFilter = new QFilter("id", QCP.in, employIdList);
        // Keeps only employees in the LABRELSTATUSPRD_ING labour-relation state. Role rows for
        // any other employee are dropped below.
        QFilter labrelStatusPrdFilter = new QFilter("laborrelstatus.labrelstatusprd.id", QCP.equals, HRPIValueConstants.LABRELSTATUSPRD_ING);
        QFilter[] qFilters = {employIdFilter, labrelStatusPrdFilter};
        DynamicObject[] idResult = null;
        // Logs the failure with its stack trace, then rethrows it as a KDException whose error
        // code names this method.
        try {
            idResult = employeeServiceHelper.query("id", qFilters);
        } catch (Exception exception) {
            LOGGER.error("filterLeaveOfMainCharge#employeeServiceHelper.query is exception:", exception);
            throw new KDException(new ErrorCode("filterLeaveOfMainCharge", "invoke employeeServiceHelper#query api exception"));
        }
        //如果用工关系查询的结果集为空，直接返回空
        if (HRArrayUtils.isNotEmpty(idResult)) {
            // Each role row is kept if its employee.id is in this list. CollectionUtils.contains
            // walks the list once per row.
            List<Long> idList = Arrays.stream(idResult).map(item -> item.getLong("id")).collect(Collectors.toList());
            // 过滤掉除在职之外的人员
            return Arrays.stream(queryResult)
                    .filter(dynamicObject -> CollectionUtils.contains(idList.iterator(), dynamicObject.getLong("employee.id")))
                    .collect(Collectors.toList());
        }
        // Returns null, not an empty list, when no employee matches, so callers must check for
        // null.
        return null;
    }

    /**
     * 查询上级角色对应的人员角色关系
     *
     * @param parentRoleIds 上级角色
     * @return 人员角色关系
     */
    public static DynamicObject[] getParentRoleRel(Set<Long> parentRoleIds) {
        QFilter roleFilter = new QFilter("role.id", QCP.in, parentRoleIds);
        // No date bound is applied; only current-version, data-status, status and init-status rows
        // are returned for the given roles.
        DynamicObject[] objects = serviceHelper.queryOriginalArray(
                "role.id,person.id,employee.id,depemp.id,person.number,person.name,person.headsculpture," +
                        "adminorg.id,adminorg.name,adminorg.number", new QFilter[]{roleFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()});
        return objects;
    }

    /**
     * Dated variant: the relation must cover date on both inclusive bounds and the employee must
     * be in the LABRELSTATUSPRD_ING state. Unlike the undated overload, it does not apply
     * getStatusFilters.
     */
    public static DynamicObject[] getParentRoleRel(Set<Long> parentRoleIds, Date date) {
        QFilter roleFilter = new QFilter("role.id", QCP.in, parentRoleIds);
        QFilter startDateFilter = new QFilter("startdate", QCP.less_equals, date);
        QFilter endDateFilter = new QFilter("enddate", QCP.large_equals, date);
        return serviceHelper.queryOriginalArray(
                "role.id,person.id,employee.id,depemp.id,person.number,person.name,person.headsculpture," +
                        "adminorg.id,adminorg.name,adminorg.number", new QFilter[]{roleFilter, startDateFilter, endDateFilter, new QFilter("employee.laborrelstatus.labrelstatusprd", QCP.equals, HRPIValueConstants.LABRELSTATUSPRD_ING), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据人员id获取人的角色
     *
     * @param queryKey 查询字段
     * @param personIds 员工id
     */
    public static DynamicObjectCollection getRolesByPersonId(String queryKey, List<Long> personIds) {
        // Uses the current date as the query date.
        return getRolesByPersonId(queryKey, personIds, DateUtil.getCurrentDate());
    }

    /**
     * 根据人员id获取人的角色
     *
     * @param queryKey 查询字段
     * @param personIds 员工id
     * @param queryDate 查询日期
     * @return 查询结果
     */
    public static DynamicObjectCollection getRolesByPersonId(String queryKey, List<Long> personIds, Date queryDate) {
        // The select list is role.id plus the key column. For example, queryKey "person.id"
        // selects "role.id,person.id", so each row pairs a role with the id it matched.
        return getRolesByPersonId(queryKey, personIds, queryDate, "role.id," + queryKey);
    }

    /**
     * 根据人员id获取人的角色
     *
     * @param queryKey 查询字段
     * @param personIds 员工id
     * @param queryDate 查询日期
     * @param select 查询列
     * @return 查询结果
     */
    public static DynamicObjectCollection getRolesByPersonId(String queryKey, List<Long> personIds, Date queryDate, String select) {
        // queryKey serves both as the IN filter field and, in the default select, as a returned
        // column.
        QFilter personFilter = new QFilter(queryKey, QCP.in, personIds);
        QFilter startFilter = new QFilter("startdate", QCP.less_equals, queryDate);
        QFilter endFilter = new QFilter("enddate", QCP.large_equals, queryDate);
        return serviceHelper.queryOriginalCollection(select, new QFilter[]{personFilter, startFilter, endFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 查询当前角色所有上级角色
     *
     * @param roleIds 角色
     */
    public static List<DynamicObject> getAllParentRelations(Set<Long> roleIds) {
        // Uses the current date as the query date.
        return getAllParentRelations(roleIds, DateUtil.getCurrentDate());
    }

    /**
     * 查询当前角色所有上级角色
     *
     * @param roleIds 角色
     * @param queryDate 查询日期
     */
    public static List<DynamicObject> getAllParentRelations(Set<Long> roleIds, Date queryDate) {
        try {
            // Calls hbpm IWorkRoleService.queryAllParentRelations with the date, the role ids
            // copied into a list, and 1010L. The reply is read as a map with "success" and "data"
            // entries.
            Map<String, Object> roleMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IWorkRoleService",
                    "queryAllParentRelations", new Object[]{queryDate, new ArrayList<>(roleIds), 1010L});
            LOGGER.info(" getAllParentRelations info {}", roleMap);
            // An empty map or success=false gives an empty list. If "success" is absent, unboxing
            // throws, and the catch below turns that into a KDBizException.
            return roleMap.isEmpty() || !(Boolean) roleMap.get("success") ? Collections.emptyList() : (List<DynamicObject>) roleMap.get("data");
        } catch (Exception ex) {
            // Any failure, including a bad cast of the reply, is logged and replaced by a
            // localized KDBizException. The original exception is not chained.
            LOGGER.error("getAllParentRelations roleIds:{} error:{}", roleIds.toArray(), ex);
            throw new KDBizException(ResManager.loadKDString("查询上级工作角色异常。", "PersonRoleServiceImpl_5",
                    "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 通过工号、员工id，部门人员关系id查询直接上级
     *
     * @param queryKey 查询key
     * @param ids 工号/员工id/部门人员关系id
     */
    public static Map<Long, List<Map<String, Object>>> getPerSuperior(String queryKey, List<Long> ids) {
        // Uses the current date as the query date.
        return getPerSuperior(queryKey, ids, DateUtil.getCurrentDate());
    }

    /**
     * 通过工号、员工id，部门人员关系id查询直接上级
     *
     * @param queryKey 查询key
     * @param ids 工号/员工id/部门人员关系id
     * @param queryDate 查询日期
     */
    public static Map<Long, List<Map<String, Object>>> getPerSuperior(String queryKey, List<Long> ids, Date queryDate) {
        // queryKey names a column of hrpi_empsuprel matched against ids. It is also the field the
        // rows are grouped by later.
        QFilter personQf = new QFilter(queryKey, QCP.in, ids);
        // Keeps only relations whose report type id is 1010.
        QFilter typeQf = new QFilter("reporttype.id", QCP.equals, 1010);
        QFilter startFilter = new QFilter("startdate", QCP.less_equals, queryDate);
        QFilter endFilter;
        // 当日的查询，需要考虑时分秒
        if (HRDateTimeUtils.getNowDate().compareTo(HRDateTimeUtils.dateFormatDate(queryDate)) == 0) {
            endFilter = new QFilter("enddate", QCP.large_than, queryDate);
        } else {
            endFilter = new QFilter("enddate", QCP.large_equals, queryDate);
        }

        // The superior's employee must be in the LABRELSTATUSPRD_ING labour-relation state.
        DynamicObject[] superiorDys = suprelHelper.queryOriginalArray("person.id,depemp.id,superioremployee.id," +
                "superiordepemp.id,superior.id,superior.number,superior.name,superior.headsculpture,superioradminorg" +
                ".id,superioradminorg.name,superioradminorg.number,enddate", new QFilter[]{personQf, typeQf,
                startFilter, endFilter, new QFilter("superioremployee.laborrelstatus.labrelstatusprd", QCP.equals, HRPIValueConstants.LABRELSTATUSPRD_ING), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
        LOGGER.info("getPerSuperior count {}-->{}", queryKey, superiorDys.length);
        // Returns an empty mutable map, never null, when no superior is found.
        if (HRArrayUtils.isEmpty(superiorDys)) {
            return new HashMap<>();
        }

        // Groups rows by the value of queryKey, so queryKey must be one of the selected columns,
        // such as person.id or depemp.id. Ids with no superior get no entry.
        Map<Long, List<DynamicObject>> superiorGroupByKey = Arrays.stream(superiorDys).collect(Collectors.groupingBy(dy -> dy.getLong(queryKey)));
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(superiorGroupByKey.size());
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : superiorGroupByKey.entrySet()) {
            List<DynamicObject> superiorList = longListEntry.getValue();
            List<Map<String, Object>> list = new ArrayList<>(superiorList.size());
            for (DynamicObject superior : superiorList) {
                Map<String, Object> infoMap = new HashMap<>(16);
                infoMap.put("superior.number", superior.getString("superior.number"));
                infoMap.put("superior.name", superior.getString("superior.name"));
                infoMap.put("superior.headsculpture", superior.getString("superior.headsculpture"));
                infoMap.put("superioradminorg.id", superior.getLong("superioradminorg.id"));
                infoMap.put("superioradminorg.name", superior.getString("superioradminorg.name"));
                infoMap.put("superioradminorg.number", superior.getString("superioradminorg.number"));

                // The superior's ids are stored under person.id, depemp.id and employee.id. Each
                // entry therefore looks like a person-role relation row for the superior.
                infoMap.put("person.id", superior.getLong("superior.id"));
                infoMap.put("depemp.id", superior.getLong("superiordepemp.id"));
                infoMap.put("employee.id", superior.getLong("superioremployee.id"));
                list.add(infoMap);
            }
            result.put(longListEntry.getKey(), list);
        }
        return result;
    }

    /**
     * Finds relations with mainpeoincharge and businessstatus "1" for the given persons and admin
     * orgs. Only the current-version filter is added; no date, data-status or init-status filter
     * is applied.
     */
    public static DynamicObject[] getPersonRoleByPersonIds(String selectProperties, List<Long> personIds, List<Long> adminOrgIds) {
        QFilter personFilter = new QFilter("person", QCP.in, personIds);
        QFilter adminOrgFilter = new QFilter("adminorg", QCP.in, adminOrgIds);
        QFilter mainFilter = new QFilter("mainpeoincharge", QCP.equals, "1");
        QFilter busFilter = new QFilter("businessstatus", QCP.equals, "1");
        QFilter currentQf = QFilterUtil.getCurrentQf();
        return serviceHelper.queryOriginalArray(selectProperties, new QFilter[]{adminOrgFilter, busFilter, personFilter, mainFilter, currentQf});
    }

    /**
     * 主管角色信息
     */
    public static DynamicObject[] getMainChargeRole() {
        // Keeps enabled roles that are marked as main person in charge and have data status "1".
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, true);
        //  筛选手工新建的角色 1010手工新建
        QFilter sourceTypeFilter = new QFilter("rolesourcetype", QCP.equals, 1010L);
        QFilter dataStatusFilter = new QFilter("datastatus",QCP.equals,"1");
        QFilter isCurrentVersion = new QFilter("iscurrentversion",QCP.equals,false);//true表示最新版本
        // Returns each role's id and version fields bsed, bsled and boid together with the filter
        // columns.
        return workRoleHelp.query("id,mainpeoincharge,iscurrentversion,bsed,bsled,boid",
                new QFilter[]{enableFilter,mainChargeFilter,sourceTypeFilter,dataStatusFilter,isCurrentVersion});
    }

    /**
     * Filters only on the role set, datastatus "1" and iscurrentversion false; none of the shared
     * QFilterUtil filters are applied.
     */
    public static DynamicObject[] getPersonRoleRel(String properties, Set<Long> roleIdSet) {
        QFilter roleFilter = new QFilter("role", QCP.in, roleIdSet);
        QFilter dataStatusFilter = new QFilter("datastatus",QCP.equals,"1");
        QFilter isCurrentVersion = new QFilter("iscurrentversion",QCP.equals,false);//true表示最新版本
        return serviceHelper.query(properties, new QFilter[]{roleFilter,dataStatusFilter,isCurrentVersion});
    }

    public static DynamicObject[] getPersonRoleRelByDepEmp(String properties, List<Long> depEmpIdList) {
        QFilter depEmpIdFilter = new QFilter("depemp", QCP.in, depEmpIdList);
        // The shared filters are joined with and onto one QFilter, which matches passing them as
        // separate array entries.
        depEmpIdFilter.and(QFilterUtil.getCurrentQf());
        depEmpIdFilter.and(QFilterUtil.getDataStatusFilter());
        depEmpIdFilter.and(QFilterUtil.getInitStatusFinish());
        return serviceHelper.query(properties, new QFilter[]{depEmpIdFilter});
    }

    public static DynamicObject[] getSuperiorByDepEmpIds(List<Long> depEmpIds,  List<Long> reportTypeIds) {
        QFilter depEmpFilter = new QFilter("depemp", QCP.in, depEmpIds);
        // Selects every dynamic property of hrpi_empsuprel plus the audit and version columns
        // added below.
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(suprelHelper.getEntityName());
        QFilter typeFilter = new QFilter("reporttype", QCP.in, reportTypeIds);
        return suprelHelper.query(dynamicPropString + ",hisversion,creator,createtime,modifier,modifytime,initstatus",
                new QFilter[]{depEmpFilter, typeFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }
}
