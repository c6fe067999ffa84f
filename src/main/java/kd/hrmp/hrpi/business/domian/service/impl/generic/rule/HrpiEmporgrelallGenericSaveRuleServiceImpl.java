/*
 * Overrides the redundancy update for employee organization-relation records. Fields that point at
 * basic data (post type, position, admin org, change type, company, standard position) are written
 * as the referenced record's localized name instead of its id, and all other fields use the base
 * behavior. For each record whose relate id has a merged value, it builds a partial object holding
 * only id and that field. Each relate id updates at most one record.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

public class HrpiEmporgrelallGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    /**
     * Maps each special field to the entity its id is loaded from; adminorg and company both
     * resolve through haos_adminorghr.
     */
    private static final Map<String, String> SPECIALFIELD_MAP = new HashMap<String, String>() {{
        put("postype", "hbss_postype");
        put("position", "hbpm_positionhr");
        put("adminorg", "haos_adminorghr");
        put("variationtype", "hbss_actiontype");
        put("company", "haos_adminorghr");
        put("stdposition", "hbpm_stposition");
    }};

    public static HrpiEmporgrelallGenericSaveRuleServiceImpl getInstance() {
        return HrpiEmporgrelallGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }


    private static class Holder {
        static final HrpiEmporgrelallGenericSaveRuleServiceImpl INSTANCE = new HrpiEmporgrelallGenericSaveRuleServiceImpl();
    }

    @Override
    protected DynamicObjectCollection updateRelateRuleExecute(String entityNumber, Map<Long, Object> personRelateMap, DynamicObjectCollection dyCollData, String redundancyField, String relateField) {
        // 普通字段按基类方法处理
        if (!SPECIALFIELD_MAP.containsKey(redundancyField)) {
            return super.updateRelateRuleExecute(entityNumber, personRelateMap, dyCollData, redundancyField, relateField);
        }
        // 特殊字段处理
        Set<Long> relateIds = personRelateMap.keySet();
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField);
            if(!relateIds.contains(relateId)){
                continue;
            }
            // 业务状态不为1时不更新
            if(dy.getDynamicObjectType().getProperties().containsKey("businessstatus")
                    && !"1".equals(dy.getString("businessstatus"))){
                continue;
            }

            // 动态创建只含id和冗余字段的对象
            DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id",  redundancyField));
            DynamicObject updateRelateDy = (DynamicObject)subDataEntityType.createInstance();

            // 单据编号字段设置默认值
            if (!HRObjectUtils.isEmpty(getEntityBillNoField(updateRelateDy)) && !redundancyField.equals(getEntityBillNoField(updateRelateDy))) {
                updateRelateDy.set(getEntityBillNoField(updateRelateDy), "DEFAULT_BILLNO");
            }

            updateRelateDy.set("id", dy.getLong("id"));
            // 要复制的合并后数据
            Object relateObj = personRelateMap.get(relateId);
            if (null == relateObj) {
                continue;
            }
            // 基础信息类的字段取名称
            if (relateObj instanceof DynamicObject) {
                updateRelateDy.set(redundancyField, ((DynamicObject) relateObj).getLocaleString("name"));
            } else if (relateObj instanceof Long) {
                DynamicObject basicInfo = BusinessDataServiceHelper.loadSingleFromCache((Long) relateObj, SPECIALFIELD_MAP.get(redundancyField));
                if (null == basicInfo) {
                    continue;
                }
                updateRelateDy.set(redundancyField, basicInfo.getLocaleString("name"));
            } else {
                continue;
            }
            // 放入可更新的集合
            updateDyColl.add(updateRelateDy);
            // 删除已更新过的
            relateIds.remove(relateId);
        }
        return updateDyColl;

    }

}
