/*
 * Builds and updates hrpi_syncintelog records that track calls made under the updateUserTimeZone
 * method name. batchCreateSyncedLog makes one pending record per request map. After each call, the
 * caller passes the result to parseResultAndLog or parseResultAndUpdateParam, or reports an
 * exception through parseExceptionLog. None of these methods saves the records; they only change
 * objects in memory.
 */
package kd.hrmp.hrpi.business.domian.builder;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class InteSyncLogBuilder {
    private static final String METHOD_NAME = "updateUserTimeZone";

    public static DynamicObjectCollection batchCreateSyncedLog(List<Map<String, Object>> maps) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hrpi_syncintelog");
        // Ids come from one batch, so ids[i] matches maps.get(i).
        long[] ids = ORM.create().genLongIds(type, maps.size());
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (int i = 0; i < maps.size(); i++) {
            DynamicObject logDy = (DynamicObject) type.createInstance();
            Map<String, Object> item = maps.get(i);
            logDy.set("id", ids[i]);
            // A missing userId key leaves user_id unset and stores an error text instead, but the
            // record is still created with status "0".
            if (item.containsKey("userId")) {
                logDy.set("user_id", item.get("userId"));
            } else {
                logDy.set("errorlog", ResManager.loadKDString("无法获取平台用户ID", "InteSyncLogBuilder_0", "hrmp-hrpi-business"));
            }
            logDy.set("employee_id", item.get("employeeId"));
            logDy.set("param", JSONObject.toJSONString(item));
            logDy.set("status", "0");
            logDy.set("methodname", METHOD_NAME);
            logDy.set("creator_id", RequestContext.get().getCurrUserId());
            result.add(logDy);
        }
        return result;
    }

    /**
     * Replaces the stored param with only the user id and the given time zone before recording the
     * result; a null log makes this a no-op.
     */
    public static void parseResultAndUpdateParam(Map<String, Object> result, DynamicObject currentLog, String timeZone) {
        if (Objects.isNull(currentLog)) {
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("userId", currentLog.get("user_id"));
        param.put("timezone", timeZone);
        currentLog.set("param", JSONObject.toJSONString(param));
        parseResultAndLog(result, currentLog);
    }

    public static void parseResultAndLog(Map<String, Object> result, DynamicObject currentLog) {
        if (Objects.isNull(currentLog)) {
            return;
        }
        // result must hold a Boolean isSuccess, and a missing value fails on unboxing. Success
        // sets status "2" with a blank errorlog; failure sets "3" with errMsg.
        boolean isSuccess = (boolean)result.get("isSuccess");
        if (isSuccess) {
            currentLog.set("status", "2");
            currentLog.set("errorlog", " ");
        } else {
            currentLog.set("status", "3");
            currentLog.set("errorlog",result.get("errMsg"));
        }
        currentLog.set("rtparam", JSONObject.toJSONString(result));
        // Each recorded outcome, success or failure, adds one to calltimes.
        currentLog.set("calltimes", currentLog.getInt("calltimes") + 1);
    }

    /**
     * Marks the call as failed, keeps the exception info in errorlog_tag rather than errorlog, and
     * counts the attempt.
     */
    public static void parseExceptionLog(String info, DynamicObject currentLog) {
        if (Objects.isNull(currentLog)) {
            return;
        }
        currentLog.set("status", "3");
        currentLog.set("errorlog", " ");
        currentLog.set("errorlog_tag", info);
        currentLog.set("calltimes", currentLog.getInt("calltimes") + 1);
    }
}
