package kd.hrmp.hrpi.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用服务工具类
 */
public class PersonGenericUtil {

    private PersonGenericUtil() {
    }

    /**
     * 两个日期相差的天数，dateO 晚于 dateT 时为正
     */
    public static long dateDiff(Date dateO, Date dateT) {
        return TimeUnit.MILLISECONDS.toDays(dateO.getTime() - dateT.getTime());
    }

    /**
     * 业务id：有 boid 的实体取 boid，否则（或 boid 为 0）取 id
     */
    public static long getBoId(DynamicObject dy) {
        long boid = dy.getDynamicObjectType().getProperties().containsKey("boid") ? dy.getLong("boid") : 0L;
        return boid == 0L ? dy.getLong("id") : boid;
    }
}
