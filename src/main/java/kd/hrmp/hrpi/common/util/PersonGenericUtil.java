package kd.hrmp.hrpi.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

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
}
