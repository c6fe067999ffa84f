/* Stand-in for the host platform (kd.bos): international settings service; sets a platform user's time zone (bos_user.timezone, a reference to inte_timezone) in the in-memory store. Not the platform's code. */
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InteServiceHelper {

    /** Answers {isSuccess: Boolean, errMsg: String}. */
    public static Map<String, Object> updateUserTimeZone(Long userId, String timeZoneNumber) {
        DynamicObject timeZone = new HRBaseServiceHelper("inte_timezone")
                .queryOne("id,number", new QFilter[]{new QFilter("number", "=", timeZoneNumber)});
        if (timeZone == null) {
            return result(false, "time zone \"" + timeZoneNumber + "\" does not exist");
        }
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject user = userId == null ? null : userHelper.loadSingle(userId);
        if (user == null) {
            return result(false, "user \"" + userId + "\" does not exist");
        }
        user.set("timezone", timeZone.getLong("id"));
        userHelper.save(new DynamicObject[]{user});
        return result(true, "");
    }

    private static Map<String, Object> result(boolean success, String errMsg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("isSuccess", success);
        result.put("errMsg", errMsg);
        return result;
    }
}
