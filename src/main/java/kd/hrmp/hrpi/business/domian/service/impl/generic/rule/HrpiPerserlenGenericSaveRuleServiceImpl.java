/*
 * Applies the seniority rules for a non-time-series entity that holds per-person work-age data.
 * Each record gets workyear and socialworkage computed, while per-person work years and first work
 * dates are collected. The company service count is then calculated from each record's related
 * employee and person data. The collected maps go to the non-time-series person property rule
 * service, and each non-empty result is attached to the context under this entity number.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * 工龄通用规则类
 */
public class HrpiPerserlenGenericSaveRuleServiceImpl extends PersonGenericSaveRuleNonTimeService{

    public static HrpiPerserlenGenericSaveRuleServiceImpl getInstance() {
        return HrpiPerserlenGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }


    private static class Holder {
        static final HrpiPerserlenGenericSaveRuleServiceImpl INSTANCE = new HrpiPerserlenGenericSaveRuleServiceImpl();
    }

    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Keyed by person id. When several records share a person, the last record processed wins.
        Map<Long, Object> personSocialworkageMap = new HashMap<>(16);
        Map<Long, Object> personJoinworktimeMap = new HashMap<>(16);
        // Employee ids from every record, used to load employee data for the service count.
        Set<Long> employeeIdSet = new HashSet<>();
        for (DynamicObject dynamicObject : dyColl) {
            // 工龄计算
            socialworkageRuleExecute(dynamicObject, personSocialworkageMap);
            // 人员首次加入工作时间
            personJoinworktimeRuleExecute(dynamicObject, personJoinworktimeMap);
            // 员工ID集合
            employeeIdSet.add(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "employee"));
        }
        //台次数
        comsercountRuleExecute(dyColl, employeeIdSet, personGenericContext);
        // The relate data entities are built only from the maps filled above, so a person whose
        // records lacked the needed dates takes no part.
        HrpiPernontspropGenericSaveRuleServiceImpl hrpiPernontspropGenericRuleService = HrpiPernontspropGenericSaveRuleServiceImpl.getInstance();
        PersonGenericRelateDataEntity socialworkageRelateDataEntity = hrpiPernontspropGenericRuleService.socialworkageRelateRuleExecute(personGenericContext, personSocialworkageMap);
        if (!socialworkageRelateDataEntity.isEmpty()) {
            // 修改工龄  同步到人员主表
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber, socialworkageRelateDataEntity);
        }
        PersonGenericRelateDataEntity joinworktimeRelateDataEntity = hrpiPernontspropGenericRuleService.joinworktimeRelateRuleExecute(personGenericContext, personJoinworktimeMap);
        if (!joinworktimeRelateDataEntity.isEmpty()) {

            // 修改首次参加工作日期 同步到人员主表
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber, joinworktimeRelateDataEntity);

        }

    }
    /**
     * Both joinworktime and adjustworktime must be present; otherwise the record keeps its
     * workyear and socialworkage and its person is left out of the map.
     */
    private void socialworkageRuleExecute(DynamicObject dynamicObject, Map<Long, Object> personSocialworkageMap) {
        // 人员首次加入工作时间
        Date joinworktime = dynamicObject.getDate("joinworktime");
        // 历史工龄
        BigDecimal adjustworktime = dynamicObject.getBigDecimal("adjustworktime");
        if (HRObjectUtils.isEmpty(joinworktime) || HRObjectUtils.isEmpty(adjustworktime)) {
            return;
        }
        BigDecimal socialworkage = BusinessDataUtil.getWorkYear(joinworktime, adjustworktime);
        // The helper computes socialworkage from the whole record. workyear and the per-person map
        // both take the getWorkYear result from joinworktime and adjustworktime.
        dynamicObject.set("socialworkage", HRPerserlenHelper.getSocialWorkage(dynamicObject));

        dynamicObject.set("workyear", socialworkage);

        personSocialworkageMap.put(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person"), socialworkage);
    }
    /**
     * Needs only joinworktime, so a person can appear here without appearing in the work-age map.
     */
    private void personJoinworktimeRuleExecute(DynamicObject dynamicObject, Map<Long, Object> personJoinworktimeMap){
        // 人员首次加入工作时间
        Date joinworktime = dynamicObject.getDate("joinworktime");
        if (HRObjectUtils.isEmpty(joinworktime)) {
            return;
        }
        personJoinworktimeMap.put(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person"), joinworktime);
    }
    /**
     * Builds, per record id, the employee and person objects the helper needs; the helper receives
     * a new list of the same records.
     */
    private void comsercountRuleExecute(DynamicObjectCollection dyColl, Set<Long> employeeIdSet, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        HrpiEmployeeGenericSaveRuleServiceImpl hrpiEmployeeGenericSaveRuleService = HrpiEmployeeGenericSaveRuleServiceImpl.getInstance();
        // 员工ID-员工数据映射
        Map<Long, DynamicObject> employeeMap = hrpiEmployeeGenericSaveRuleService.getEmployeeMap(employeeIdSet, personGenericContext);
        // 记录ID-关联员工及人员数据
        Map<Long, Map<String, DynamicObject>> relateDataMap = new HashMap<>();
        for (DynamicObject dynamicObject : dyColl) {
            Map<String, DynamicObject> relateData = new HashMap<>();
            long employeeId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "employee");
            DynamicObject employeeDy = employeeMap.get(employeeId);
            long personId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person");
            if (!HRObjectUtils.isEmpty(employeeDy)) {
                relateData.put("employee", employeeDy);
            }
            // The person is matched by id within the context's hrpi_person history, and the first
            // match is used.
            DynamicObjectCollection hisDyns =  personGenericContext.getPersonGenericEntity().getHisDyns("hrpi_person");
            if (!CollectionUtils.isEmpty(hisDyns)) {
                Optional<DynamicObject> firstOp = hisDyns.stream().filter(dy -> dy.getLong("id") == personId).findFirst();
                if (firstOp.isPresent()) {
                    DynamicObject personDy = firstOp.get();
                    relateData.put("person", personDy);
                }
            }
            // Records with neither an employee nor a person found get no entry in relateDataMap.
            if (relateData.size() > 0) {
                relateDataMap.put(dynamicObject.getLong("id"), relateData);
            }
        }
        HRPerserlenHelper.calcComsercount4PersenDys(dyColl.stream().collect(Collectors.toList()), relateDataMap);
    }
}
