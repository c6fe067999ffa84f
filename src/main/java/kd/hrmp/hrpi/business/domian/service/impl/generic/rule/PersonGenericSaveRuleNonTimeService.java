/*
 * Holds the save-rule steps shared by the person entities; subclasses override the hooks. Before a
 * save, saveRuleExecute runs customRuleExecute and then commonRuleExecute, and the init, custom
 * and after hooks do nothing here. The common step takes the entity's redundancy relations from
 * PersonGenericFactory and handles each relation in turn. For each one it maps source relate
 * values to source-field values and loads the matching target rows. It then asks the target
 * entity's rule service for id-plus-field update rows, copies that field into the loaded rows and
 * saves them.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericFactory;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * 非时序实体通用保存规则类，也是各实体保存规则的模板：
 * init → (validate, run by the executor) → custom → common (redundancy) → store → after.
 * The custom rules run first, so the redundancy copies the values they computed.
 * The common rule copies the configured redundancy fields of the saved rows into the rows of the
 * target entities that share the relate value, through the target entity's own rule service.
 */
public class PersonGenericSaveRuleNonTimeService {

    /**
     * 保存前规则：自定义规则后执行通用规则（含冗余）
     */
    public void saveRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        customRuleExecute(entityNumber, dyColl, personGenericContext);
        commonRuleExecute(entityNumber, dyColl, personGenericContext);
    }

    /**
     * 保存后规则
     */
    public void afterSaveRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        afterRuleExecute(entityNumber, dyColl, personGenericContext);
    }

    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }

    protected void commonRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The relation list is walked with a for-each, so the factory must return a list, possibly
        // empty, and never null.
        commonRedundancyRuleExecute(entityNumber, dyColl, PersonGenericFactory.getRedundancyRelates(entityNumber), personGenericContext);
    }

    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }

    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }

    /**
     * 冗余规则：按关系把源数据的值写入目标实体的数据并保存
     */
    protected void commonRedundancyRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                               List<PersonGenericRedundancyRelate> redundancyRelates,
                                               IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Each relation is handled on its own, so two relations to the same target entity load and
        // save that entity twice.
        for (PersonGenericRedundancyRelate relate : redundancyRelates) {
            Map<Long, Object> relateMap = convertSourceRedundancyMap(dyColl, relate);
            // No source values, from no rows or a missing field, means no query and no save for
            // this relation.
            if (relateMap.isEmpty()) {
                continue;
            }
            String targetEntity = relate.getTargetEntity();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(relate.getTargetRelateField(), "in", relateMap.keySet()));
            // Versioned targets are limited to their current version, so older versions keep their
            // stored values. Other targets load every row with a matching relate value.
            if (EntityMetadataCache.getDataEntityType(targetEntity).getProperties().containsKey("iscurrentversion")) {
                filters.add(QFilterUtil.getCurrentQf());
            }
            HRBaseServiceHelper targetHelper = new HRBaseServiceHelper(targetEntity);
            DynamicObjectCollection targetColl = new DynamicObjectCollection();
            targetColl.addAll(Arrays.asList(targetHelper.loadDynamicObjectArray(filters.toArray(new QFilter[0]))));
            // 目标实体的规则类决定如何生成更新数据及如何合并
            PersonGenericSaveRuleNonTimeService targetRuleService = PersonGenericFactory.getRuleService(targetEntity);
            // The target service receives a copy of relateMap, so any change it makes to the map
            // stays out of this loop.
            DynamicObjectCollection updateColl = targetRuleService.updateRelateRuleExecute(targetEntity, new HashMap<>(relateMap),
                    targetColl, relate.getTargetField(), relate.getTargetRelateField());
            // Collectors.toMap throws IllegalStateException on a repeated id, so the loaded rows
            // must have distinct ids.
            Map<Long, DynamicObject> targetMap = targetColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            List<DynamicObject> mergedDys = new ArrayList<>();
            for (DynamicObject updateDy : updateColl) {
                // In the base updateRelateRuleExecute, every update row takes its id from a loaded
                // row, so this lookup finds it.
                DynamicObject targetDy = targetMap.get(updateDy.getLong("id"));
                // Only the relation's target field is copied. The loaded row keeps all its other
                // stored values, and the full row is what gets saved.
                targetRuleService.mergeRelateDataField(updateDy, targetDy, Collections.singleton(relate.getTargetField()));
                mergedDys.add(targetDy);
            }
            if (!mergedDys.isEmpty()) {
                targetHelper.save(mergedDys.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 源数据的冗余值：关联值（关联字段为 boid 且为 0 时取 id）→ 冗余字段值；任一字段不存在时为空
     */
    protected Map<Long, Object> convertSourceRedundancyMap(DynamicObjectCollection dyColl, PersonGenericRedundancyRelate relate) {
        // Example: with relate field boid, rows {boid 0, id 11, value A} and {boid 8, value B}
        // give {11: A, 8: B}. A later row with the same relate value replaces the earlier row's
        // value.
        Map<Long, Object> relateMap = new HashMap<>(16);
        String sourceRelateField = relate.getSourceRelateField();
        if (dyColl.isEmpty()) {
            return relateMap;
        }
        DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(dyColl);
        if (!properties.containsKey(sourceRelateField) || !properties.containsKey(relate.getSourceField())) {
            return relateMap;
        }
        for (DynamicObject dy : dyColl) {
            // The fallback to id is chosen per row, so one collection can mix boid keys and id
            // keys.
            String relateField = "boid".equals(sourceRelateField) && dy.getLong("boid") == 0L ? "id" : sourceRelateField;
            relateMap.put(HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField), dy.get(relate.getSourceField()));
        }
        return relateMap;
    }

    /**
     * 生成目标数据的更新对象（只含 id 与冗余字段），目标数据的关联值在 personRelateMap 中时更新
     */
    protected DynamicObjectCollection updateRelateRuleExecute(String entityNumber, Map<Long, Object> personRelateMap,
                                                              DynamicObjectCollection dyCollData, String redundancyField, String relateField) {
        // Each update row is a new instance of a sub-type holding only id and the redundancy
        // field, so merging it cannot overwrite other fields. For example, {8: A} over rows (id
        // 100, relate 8) and (id 101, relate 9) yields only {id 100, A}.
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField);
            if (!personRelateMap.containsKey(relateId)) {
                continue;
            }
            DynamicObject updateRelateDy = (DynamicObject) EntityMetadataCache.getSubDataEntityType(entityNumber,
                    Arrays.asList("id", redundancyField)).createInstance();
            updateRelateDy.set("id", dy.getLong("id"));
            updateRelateDy.set(redundancyField, personRelateMap.get(relateId));
            updateDyColl.add(updateRelateDy);
        }
        return updateDyColl;
    }

    /**
     * 把更新对象中的冗余字段合并到目标数据
     */
    public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
        // The update row's own type decides which fields exist. A requested field it lacks is
        // skipped rather than set to null on the target.
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
        for (String field : redundancyFields) {
            mergeRelateDataValue(relateData, targetData, properties, field);
        }
    }

    /**
     * Override point for a per-field merge. Here the value is copied as it is, null included, and
     * replaces the target's value.
     */
    protected void mergeRelateDataValue(DynamicObject relateData, DynamicObject targetData, DataEntityPropertyCollection properties, String field) {
        if (properties.containsKey(field)) {
            targetData.set(field, relateData.get(field));
        }
    }

    /**
     * 单据编号字段：实体有 number 字段时为 number，否则为 null
     */
    public static String getEntityBillNoField(DynamicObject dy) {
        // The row's type supplies the entity number, and the check runs on that entity's full
        // metadata from the cache.
        String entityNumber = dy.getDataEntityType().getExtendName();
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("number") ? "number" : null;
    }
}
