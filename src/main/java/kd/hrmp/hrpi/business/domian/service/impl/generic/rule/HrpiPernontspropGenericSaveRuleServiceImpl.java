/*
 * Builds update rows for hrpi_pernontsprop that set one field, socialworkage or joinworktime, for
 * given persons. Both public methods pass their person-to-value map and field name to one helper.
 * The helper loads the persons' stored rows by the person field. The inherited
 * updateRelateRuleExecute then builds rows that hold only id and that field. It is used through
 * one shared instance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * 人员非时序属性通用规则类：生成同步到人员主表（hrpi_pernontsprop）的工龄与首次参加工作日期。
 */
public class HrpiPernontspropGenericSaveRuleServiceImpl extends PersonGenericSaveRuleNonTimeService {

    private static final String PERNONTSPROP = "hrpi_pernontsprop";

    public static HrpiPernontspropGenericSaveRuleServiceImpl getInstance() {
        return HrpiPernontspropGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiPernontspropGenericSaveRuleServiceImpl INSTANCE = new HrpiPernontspropGenericSaveRuleServiceImpl();
    }

    /**
     * 人员ID-工龄 → 更新人员的工龄
     */
    public PersonGenericRelateDataEntity socialworkageRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personSocialworkageMap) {
        return relateRuleExecute(personSocialworkageMap, "socialworkage");
    }

    /**
     * 人员ID-首次参加工作日期 → 更新人员的首次参加工作日期
     */
    public PersonGenericRelateDataEntity joinworktimeRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personJoinworktimeMap) {
        return relateRuleExecute(personJoinworktimeMap, "joinworktime");
    }

    /**
     * 人员的非时序属性数据的更新对象（只含 id 与本字段，各字段的更新互不覆盖）；没有对应数据的人员不处理
     */
    private PersonGenericRelateDataEntity relateRuleExecute(Map<Long, Object> personValueMap, String field) {
        DynamicObjectCollection pernontsprops = new DynamicObjectCollection();
        // An empty map skips the query, so the returned entity carries no update rows.
        if (!personValueMap.isEmpty()) {
            pernontsprops.addAll(Arrays.asList(new HRBaseServiceHelper(PERNONTSPROP).loadDynamicObjectArray(
                    new QFilter[]{new QFilter("person", "in", personValueMap.keySet())})));
        }
        // Persons without a stored row get no update row. For example, {1: 5, 2: 3}, where only
        // person 1 is stored as row 100, gives one row {id 100, socialworkage 5}.
        return new PersonGenericRelateDataEntity(PERNONTSPROP, updateRelateRuleExecute(PERNONTSPROP, personValueMap, pernontsprops, field, "person"));
    }
}
