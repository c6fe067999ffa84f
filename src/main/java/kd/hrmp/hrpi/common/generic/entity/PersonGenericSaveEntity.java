/*
 * Collects save-type input per entity from the "data" items and reads the all-or-nothing switch.
 * Rules later attach related data for other entities under the number of the entity that produced
 * it, and callers read everything back by entity number.
 */
package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.collections.MapUtils;

/**
 * 保存类操作（保存、校验、标准保存、修订）的待处理数据。
 * Each data item is {"hisDyns": DynamicObjectCollection}; its entity number is the extend name of
 * the rows' type, and empty items are skipped. "mustAllSuccess" (default true) asks that nothing
 * is stored when any row fails.
 */
public class PersonGenericSaveEntity implements IPersonGenericEntity {

    private final List<String> entityNumberList = new ArrayList<>();
    /**
     * Keyed by entity number; a second item of the same entity replaces the first collection while
     * the number list keeps both entries.
     */
    private final Map<String, DynamicObjectCollection> hisDynsMap = new LinkedHashMap<>();
    /**
     * 规则产生的关联数据（如同步到人员主表的数据），按产生它的实体编码
     */
    private final Map<String, List<PersonGenericRelateDataEntity>> relateDataEntityMap = new LinkedHashMap<>();
    /**
     * Always set by the factory, which defaults it to true.
     */
    private boolean mustAllSuccess;

    public static PersonGenericSaveEntity createPersonGenericEntity(Map<String, Object> paramMap) {
        PersonGenericSaveEntity saveEntity = new PersonGenericSaveEntity();
        // Gives true when the key is absent; otherwise uses MapUtils' conversion of the value to a
        // boolean.
        saveEntity.mustAllSuccess = MapUtils.getBooleanValue(paramMap, "mustAllSuccess", true);
        // A missing "data" key makes the loop throw NullPointerException.
        List<Map<String, Object>> data = (List<Map<String, Object>>) paramMap.get("data");
        for (Map<String, Object> item : data) {
            DynamicObjectCollection hisDyns = (DynamicObjectCollection) item.get("hisDyns");
            if (hisDyns == null || hisDyns.isEmpty()) {
                continue;
            }
            // Only the first row's type is read, so all rows of one item are taken to share that
            // entity.
            String entityNumber = hisDyns.get(0).getDataEntityType().getExtendName();
            saveEntity.entityNumberList.add(entityNumber);
            saveEntity.hisDynsMap.put(entityNumber, hisDyns);
        }
        return saveEntity;
    }

    @Override
    public List<String> getEntityNumberList() {
        return entityNumberList;
    }

    /**
     * 某实体的待处理数据，没有时为 null
     */
    public DynamicObjectCollection getHisDyns(String entityNumber) {
        return hisDynsMap.get(entityNumber);
    }

    public void addRelateDataEntity(String entityNumber, PersonGenericRelateDataEntity relateDataEntity) {
        // Lists are created on first use and keep the order in which rules add to them.
        relateDataEntityMap.computeIfAbsent(entityNumber, key -> new ArrayList<>()).add(relateDataEntity);
    }

    public Map<String, List<PersonGenericRelateDataEntity>> getRelateDataEntityMap() {
        return relateDataEntityMap;
    }

    public boolean isMustAllSuccess() {
        return mustAllSuccess;
    }
}
