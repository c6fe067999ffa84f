/*
 * Parses the delete request's "data" list into entity numbers in item order plus the business ids
 * per entity.
 */
package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 删除操作的待处理数据：每个数据项为 {"entityNumber": 实体编码, "boIdList": 业务数据id}。
 */
public class PersonGenericDeleteEntity implements IPersonGenericEntity {

    private final List<String> entityNumberList = new ArrayList<>();
    private final Map<String, List<Long>> boIdMap = new LinkedHashMap<>();

    /**
     * Protected so the discard input can reuse this parsing; instances come from the static
     * factory.
     */
    protected PersonGenericDeleteEntity(Map<String, Object> paramMap) {
        // A missing "data" key makes the loop throw NullPointerException.
        List<Map<String, Object>> data = (List<Map<String, Object>>) paramMap.get("data");
        for (Map<String, Object> item : data) {
            String entityNumber = (String) item.get("entityNumber");
            List<Long> boIds = new ArrayList<>();
            for (Object boId : (List<?>) item.get("boIdList")) {
                // Any Number is accepted and widened, so Integer and Long ids both work. A
                // non-number element throws ClassCastException.
                boIds.add(((Number) boId).longValue());
            }
            entityNumberList.add(entityNumber);
            // A later item with the same entity number replaces the earlier id list, while the
            // number list holds it twice.
            boIdMap.put(entityNumber, boIds);
        }
    }

    public static IPersonGenericEntity createPersonGenericEntity(Map<String, Object> paramMap) {
        return new PersonGenericDeleteEntity(paramMap);
    }

    @Override
    public List<String> getEntityNumberList() {
        return entityNumberList;
    }

    /**
     * 实体编码与其业务数据id
     */
    public Map<String, List<Long>> getBoIdMap() {
        return boIdMap;
    }
}
