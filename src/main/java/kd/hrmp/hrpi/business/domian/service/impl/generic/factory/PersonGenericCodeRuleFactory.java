/*
 * Gives generic saves their numbers from the platform code rule. getNumbersAndSet fills empty
 * numbers on rows before they are stored. getNumbersAndUpdate, run on stored rows, renumbers rows
 * whose number is empty or held by another business record and saves only those.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * 通用服务的编码规则：保存前为没有编号的数据取号，保存后确认编号唯一。
 */
public class PersonGenericCodeRuleFactory {

    private PersonGenericCodeRuleFactory() {
    }

    /**
     * 每次调用一个取号器；编码规则按数据的实体取号
     */
    public static PersonGenericCodeRuleFactory getInstance(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber) {
        // Returns a new instance on each call, and the instance keeps no fields.
        return new PersonGenericCodeRuleFactory();
    }

    /**
     * 编号为空的数据按编码规则取号
     */
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberField) {
        for (DynamicObject dy : dyColl) {
            if (HRStringUtils.isEmpty(dy.getString(numberField))) {
                // Each empty row gets its own number from the code rule of the entity; rows that
                // already have a number keep it.
                dy.set(numberField, CodeRuleServiceHelper.getNumber(entityNumber, dy, null));
            }
        }
    }

    /**
     * 已保存的数据中，编号为空或与另一业务数据重复的重新取号并更新
     */
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<DynamicObject> updateDys = new ArrayList<>();
        for (DynamicObject dy : dyColl) {
            String number = dy.getString(numberField);
            // Every stored row with the same number is loaded, and rows sharing this row's
            // business id are not counted, so the versions of one record may share a number. For
            // example, with number A held by boid 1 twice and by boid 2, a row of boid 1 is
            // renumbered.
            boolean renumber = HRStringUtils.isEmpty(number) || Arrays.stream(helper.loadDynamicObjectArray(
                    new QFilter[]{new QFilter(numberField, "=", number)})).anyMatch(other -> PersonGenericUtil.getBoId(other) != PersonGenericUtil.getBoId(dy));
            if (renumber) {
                dy.set(numberField, CodeRuleServiceHelper.getNumber(entityNumber, dy, null));
                updateDys.add(dy);
            }
        }
        // Only renumbered rows are saved, in one batch.
        if (!updateDys.isEmpty()) {
            helper.save(updateDys.toArray(new DynamicObject[0]));
        }
    }
}
