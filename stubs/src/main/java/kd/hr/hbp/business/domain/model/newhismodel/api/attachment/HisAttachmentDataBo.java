/* Stand-in for the HR base layer (kd.hr.hbp): gathered attachments of an entity's records, per record id. Not the platform's code. */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisAttachmentDataBo {

    private final String entityNumber;
    private final Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    public HisAttachmentDataBo(String entityNumber, Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.entityNumber = entityNumber;
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }
}
