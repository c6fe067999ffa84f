/* Stand-in for the HR base layer (kd.hr.hbp): the attachments of one attachment panel of one record version. Not the platform's code. */
package kd.hr.hbp.common.model.hismodel;

import java.util.List;
import java.util.Map;

public class HisAttachmentBo {

    private final String attachKey;
    private final List<Map<String, Object>> attachments;

    public HisAttachmentBo(String attachKey, List<Map<String, Object>> attachments) {
        this.attachKey = attachKey;
        this.attachments = attachments;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }
}
