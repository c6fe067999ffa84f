/* Stand-in for the host platform (kd.bos): attachments of a form's records, kept in memory per entity, pk and attachment panel; temp files are "moved" to a file-service path. Not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {

    /** "entity/pk" to panel key to attachments. */
    private static final Map<String, Map<String, List<Map<String, Object>>>> ATTACHMENTS = new ConcurrentHashMap<>();

    /** Adds the attachments to the panel of the record; one with the uid of a kept one replaces it. */
    public static synchronized void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> list = ATTACHMENTS.computeIfAbsent(formId + "/" + pkId, k -> new HashMap<>())
                .computeIfAbsent(attachKey, k -> new ArrayList<>());
        for (Map<String, Object> attachment : attachments) {
            Object uid = attachment.get("uid");
            list.removeIf(kept -> uid != null && uid.equals(kept.get("uid")));
            list.add(new HashMap<>(attachment));
        }
    }

    /** Copies of the attachments of the record, per panel key; empty when there are none. */
    public static synchronized Map<String, List<Map<String, Object>>> getAttachments(String formId, Object pkId) {
        Map<String, List<Map<String, Object>>> copies = new HashMap<>();
        ATTACHMENTS.getOrDefault(formId + "/" + pkId, new HashMap<>()).forEach((attachKey, list) -> {
            List<Map<String, Object>> copy = new ArrayList<>();
            list.forEach(attachment -> copy.add(new HashMap<>(attachment)));
            copies.put(attachKey, copy);
        });
        return copies;
    }

    /** Keeps a temp file for good and returns its file-service path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        return "/" + appId + "/" + formId + "/" + pkId + "/" + name;
    }
}
