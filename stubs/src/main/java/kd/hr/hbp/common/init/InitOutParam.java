/* Stand-in for the host platform (kd.hr.hbp): the out-param of one import batch, one message per middle-table id, in memory. Not the platform's code. */
package kd.hr.hbp.common.init;

import java.util.HashMap;
import java.util.Map;

public class InitOutParam {

    private final Map<Long, InitOutMessage> data = new HashMap<>();

    public Map<Long, InitOutMessage> getData() {
        return data;
    }
}
