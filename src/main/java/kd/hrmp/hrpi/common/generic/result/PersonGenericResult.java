/*
 * Builds the map returned to callers of the generic services.
 */
package kd.hrmp.hrpi.common.generic.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用服务的结果Map：success，出错时的 message，以及按实体、数据id给出的错误信息 errorMsg。
 */
public class PersonGenericResult {

    /**
     * Static factory methods only.
     */
    private PersonGenericResult() {
    }

    /**
     * 异常结果
     */
    public static Map<String, Object> exception(String msg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.FALSE);
        // The exception form carries no errorMsg entry.
        result.put("message", msg);
        return result;
    }

    /**
     * 执行结果：没有任何错误信息时成功
     */
    public static Map<String, Object> result(Map<String, Map<Long, String>> errorMsgMap) {
        Map<String, Object> result = new HashMap<>(4);
        // Success only when no entity has an error; the error map is included even when empty.
        result.put("success", errorMsgMap.isEmpty());
        result.put("errorMsg", errorMsgMap);
        return result;
    }
}
