/* Stand-in for the host platform (kd.hr.hbp): date patterns. Not the platform's code. */
package kd.hr.hbp.common.util;

public class DatePattern {

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private DatePattern() {
    }
}
