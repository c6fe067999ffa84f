/*
 * Runs the save rules for labor-relation records (hrpi_empentrel) in the person generic save flow,
 * as one shared instance. During init it assigns record numbers, fills mid from the employee
 * history in the context, and computes service length. After the rules run, the numbers are
 * updated again unless the operation is VALIDATE. The common phase adds a second redundancy pass
 * only for records whose labor-relation status belongs to the left class; that pass copies
 * employee number, enterprise, last work date, type and status to hrpi_empnonentrel. Source
 * redundancy values come only from latest-record rows, taking the row with the latest bsed for
 * each relate key.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.hr.HRServiceLengthCalculateHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericCodeRuleFactory;
import kd.hrmp.hrpi.business.tools.CustomRuleUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 劳动关系通用规则类
 */
public class HrpiEmpentrelGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmpentrelGenericSaveRuleServiceImpl.class);

    /**
     * Five fixed relations, built once in the constructor. Each copies one field from
     * hrpi_empentrel to the same field of hrpi_empnonentrel, matched through employee. Here only
     * executeLeftEmpentrel reads them.
     */
    final List<PersonGenericRedundancyRelate> leftRedundancyRelates = new ArrayList<>();

    /**
     * The holder class is initialized on the first call, so the single instance and its relation
     * list are created lazily and shared by every caller.
     */
    public static HrpiEmpentrelGenericSaveRuleServiceImpl getInstance() {
        return HrpiEmpentrelGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiEmpentrelGenericSaveRuleServiceImpl INSTANCE = new HrpiEmpentrelGenericSaveRuleServiceImpl();
    }

    private HrpiEmpentrelGenericSaveRuleServiceImpl() {
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "empnumber", "hrpi_empnonentrel", "employee", "empnumber"));
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "enterprise", "hrpi_empnonentrel", "employee", "enterprise"));
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "lastworkdate", "hrpi_empnonentrel", "employee", "lastworkdate"));
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "laborreltype", "hrpi_empnonentrel", "employee", "laborreltype"));
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "laborrelstatus", "hrpi_empnonentrel", "employee", "laborrelstatus"));
    }


    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Numbers are assigned into the number field here and updated again in afterRuleExecute.
        PersonGenericCodeRuleFactory.getInstance(personGenericContext, entityNumber).getNumbersAndSet(entityNumber, dyColl, "number");
        //维护服务长度
        handleCalculateServiceLength(personGenericContext, dyColl);
    }

    /**
     * 计算服务长度
     */
    public void handleCalculateServiceLength(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, DynamicObjectCollection dyColl) {
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection employeeDys = personGenericEntity.getHisDyns("hrpi_employee");
        // Without employee history, mid is left untouched and service length is still computed.
        if (null != employeeDys && employeeDys.size() > 0) {
            // 员工boid(为0时取id)与mid的映射，重复时保留第一条
            Map<Object, Long> empMidMap = employeeDys.stream().collect(Collectors.toMap(emp -> 0L == emp.getLong("boid") ? emp.getLong("id") : emp.get("boid"), emp -> emp.getLong("mid"), (mid1, mid2) -> mid1));
            // 按员工回填mid
            dyColl.forEach(dy -> dy.set("mid", empMidMap.get(HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee"))));
        }

        // The helper receives a new list that holds the same record objects as dyColl.
        HRServiceLengthCalculateHelper.calcServiceLength4EmpentrelDys(dyColl.stream().collect(Collectors.toList()));
    }


    /**
     * Maps each labor-relation status id to the id of its labrelstatusprd, reading only entries
     * that have status C and are enabled. When nothing matches, an empty map comes back.
     */
    protected Map<Long, Long> getLaborrelStatusAndPrdMap() {
        Map<Object, DynamicObject> laborrelstatusMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus",
                new QFilter[]{new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1")});
        if (CollectionUtils.isEmpty(laborrelstatusMap)) {
            return new HashMap<>(1);
        }
        //id和就业状态期间
        return laborrelstatusMap.entrySet().stream().collect(Collectors.toMap(entry -> (Long) entry.getKey(), entry -> HRPIDynamicObjectUtil.getBasicDataValue(entry.getValue(), "labrelstatusprd")));

    }

    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        // Renumbering is skipped for VALIDATE operations and for empty collections.
        if (PersonGenericOperateTypeEnums.VALIDATE != operateTypeEnums && !CollectionUtils.isEmpty(dyColl)) {
            PersonGenericCodeRuleFactory.getInstance(personGenericContext, entityNumber).getNumbersAndUpdate(entityNumber, dyColl, "number");
        }
    }


    @Override
    protected void commonRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        super.commonRuleExecute(entityNumber, dyColl, personGenericContext);
        // Runs after the base common rules and adds the left-status redundancy on top of them.
        executeLeftEmpentrel(entityNumber, dyColl, personGenericContext);
    }


    private void executeLeftEmpentrel(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Each record costs one cached status lookup. Records with no status, an unknown status or
        // a status of another class are dropped.
        List<DynamicObject> leftDys = dyColl.stream().filter(this::isLeftEmpentrel).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(leftDys)) {
            return;
        }
        // The filtered records are placed in a new collection because the redundancy routine takes
        // a DynamicObjectCollection; the records are the same objects.
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.addAll(leftDys);
        commonRedundancyRuleExecute(entityNumber, dys, leftRedundancyRelates, personGenericContext);
    }

    private boolean isLeftEmpentrel(DynamicObject empentrel) {
        final long laborrelstatusId = HRPIDynamicObjectUtil.getBasicDataValue(empentrel, "laborrelstatus");
        if (0L == laborrelstatusId) {
            return false;
        }
        final DynamicObject laborrelstatusDy = BusinessDataServiceHelper.loadSingleFromCache(laborrelstatusId, "hbss_laborrelstatus");
        if (null == laborrelstatusDy) {
            return false;
        }
        final DynamicObject labrelstatuscls = laborrelstatusDy.getDynamicObject("labrelstatuscls");

        // True only when the status's class id equals the left-class constant.
        return HRPIValueConstants.NUMBER_LABSTATUSCLS_LEFT_ID.equals(labrelstatuscls.getLong("id"));
    }

    @Override
    public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
        // Only servicelength is merged, and only when relateData's type has that property; the
        // redundancyFields argument is not consulted here.
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
        // 服务长度
        if (properties.containsKey("servicelength")) {
            mergeRelateDataValue(relateData, targetData, properties,"servicelength");
        }
    }

    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        super.customRuleExecute(entityNumber, dyColl, personGenericContext);
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        // The latest-record processing runs only for SAVEBATCH with a non-empty collection, and
        // only after the base custom rules.
        if (PersonGenericOperateTypeEnums.SAVEBATCH == operateTypeEnums && !CollectionUtils.isEmpty(dyColl)) {
            CustomRuleUtil.processOfLatestRecord(entityNumber, dyColl);
        }
    }

    /**
     * 获取原始数据的冗余值
     */
    @Override
    protected Map<Long, Object> convertSourceRedundancyMap(DynamicObjectCollection dyColl, PersonGenericRedundancyRelate relate) {
        String sourceRelateField = relate.getSourceRelateField();
        String sourceRedundancyField = relate.getSourceField();
        DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(dyColl);
        // Both the redundancy field and the relate field must exist on the records' type;
        // otherwise an empty map is returned.
        if (properties.containsKey(sourceRedundancyField) && properties.containsKey(sourceRelateField)) {
            // Only rows flagged as latest, with islatestrecord stored as 1 or true, supply values.
            List<DynamicObject> latestDys = dyColl.stream().filter(dy -> HRStringUtils.equals("1", dy.getString("islatestrecord")) || HRStringUtils.equals("true", dy.getString("islatestrecord"))).collect(Collectors.toList());
            if (null == latestDys || latestDys.size() == 0) {
                return MapUtils.EMPTY_MAP;
            }
            // Rows are grouped by the relate value, using id instead when the relate field is boid
            // and boid is 0. Each group keeps the source field of its row with the greatest bsed.
            // For example, two latest rows for boid 9 yield the value from the row with the later
            // bsed. Every group holds at least one row, so the Optional is always present.
            return latestDys.stream().collect(Collectors.groupingBy(dyn -> {
                String sourceId = "boid".equals(sourceRelateField) && (long) dyn.get(sourceRelateField) == 0L ? "id" : sourceRelateField;
                return HRPIDynamicObjectUtil.getBasicDataValue(dyn, sourceId);
            }, Collectors.collectingAndThen(Collectors.maxBy(Comparator.comparing(dyn -> dyn.getDate("bsed"))), optional -> optional.get().get(sourceRedundancyField))));
        }
        return MapUtils.EMPTY_MAP;
    }
}
