package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.Arrays;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * The module's standard record filters. Each call returns a new filter, because callers chain more
 * conditions onto it with {@code and}.
 */
public class QFilterUtil {

    private QFilterUtil() {
    }

    /** The current version of a record: iscurrentversion = "1". */
    public static QFilter getCurrentQf() {
        return new QFilter("iscurrentversion", QCP.equals, "1");
    }

    /** Effective data: datastatus = "1". */
    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", QCP.equals, "1");
    }

    /** Valid business data: businessstatus = "1". */
    public static QFilter getStatusFilters() {
        return new QFilter("businessstatus", QCP.equals, "1");
    }

    /** Records whose initialisation is finished: initstatus = "2". */
    public static QFilter getInitStatusFinish() {
        return new QFilter("initstatus", QCP.equals, "2");
    }

    /** Enabled records: enable = "1". */
    public static QFilter getEnable() {
        return new QFilter("enable", QCP.equals, "1");
    }

    /** Current versions that are effective now or were effective before: datastatus "1" or "2". */
    public static QFilter getCurrentAndHisEffectFilter() {
        return getCurrentQf().and(new QFilter("datastatus", QCP.in, Arrays.asList("1", "2")));
    }
}
