/* Stand-in for the host platform (kd.hr.hbp): message publishing, kept in memory in publish order. Not the platform's code. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    private HRProducerServiceHelper() {
    }

    /** Publishes the message: a copy of it is kept in the list of published messages. */
    public static void publishAction(Map<String, Object> messageParams) {
        PUBLISHED.add(new HashMap<>(messageParams));
    }

    /** The messages published so far, oldest first; the list is live and may be cleared. */
    public static List<Map<String, Object>> getPublishedMessages() {
        return PUBLISHED;
    }
}
