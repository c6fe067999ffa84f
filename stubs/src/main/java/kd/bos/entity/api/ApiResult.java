/* Stand-in for the host platform (kd.bos): the result of an open-API call (success flag, message, data). Not the platform's code. */
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class ApiResult {

    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("success", result.success);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }
}
