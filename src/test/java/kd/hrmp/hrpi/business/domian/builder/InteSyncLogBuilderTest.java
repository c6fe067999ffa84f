/*
 * Checks that the sync-log builder turns employee maps into log records and that the result and
 * exception handlers move each record to a new status. `batchCreateSyncedLog` builds one record
 * per input map, in the same order. `parseResultAndUpdateParam` and `parseExceptionLog` then
 * update the two records, and after one call each record has calltimes 1. `parseResultAndLog` must
 * also accept a missing record.
 */
package kd.hrmp.hrpi.business.domian.builder;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class InteSyncLogBuilderTest {

    @Test
    void outcomesSetTheLogStatusAndCountTheCall() {
        Map<String, Object> withUser = new HashMap<>();
        withUser.put("userId", 5L);
        withUser.put("employeeId", 6L);
        withUser.put("timezone", "Asia/Shanghai");
        Map<String, Object> withoutUser = new HashMap<>();
        withoutUser.put("employeeId", 7L);
        // The map that carries userId becomes a record with status "0" and that id in user_id. The
        // test reads the records by position, so it depends on the output keeping the input order.
        DynamicObjectCollection logs = InteSyncLogBuilder.batchCreateSyncedLog(Arrays.asList(withUser, withoutUser));
        DynamicObject synced = logs.get(0);
        DynamicObject failed = logs.get(1);
        assertEquals("0", synced.getString("status"));
        assertEquals(5L, synced.getLong("user_id"));
        Map<String, Object> result = new HashMap<>();
        result.put("isSuccess", true);

        // The timezone argument overwrites the one from the source map in the serialized param,
        // and employeeId is left out of it. The whole result map is stored unchanged as JSON in
        // rtparam.
        InteSyncLogBuilder.parseResultAndUpdateParam(result, synced, "Europe/Berlin");
        // The stack text goes into errorlog_tag and the status becomes "3". The call is counted
        // the same way as a successful result.
        InteSyncLogBuilder.parseExceptionLog("stack trace", failed);

        assertEquals("2", synced.getString("status"));
        assertEquals(1, synced.getInt("calltimes"));
        assertEquals(JSONObject.toJSONString(result), synced.get("rtparam"));
        JSONObject param = JSONObject.parseObject(synced.getString("param"));
        assertEquals("Europe/Berlin", param.getString("timezone"));
        assertFalse(param.containsKey("employeeId"));
        assertEquals("3", failed.getString("status"));
        assertEquals("stack trace", failed.getString("errorlog_tag"));
        assertEquals(1, failed.getInt("calltimes"));
        // A null log record is tolerated here rather than dereferenced.
        assertDoesNotThrow(() -> InteSyncLogBuilder.parseResultAndLog(result, null));
    }
}
