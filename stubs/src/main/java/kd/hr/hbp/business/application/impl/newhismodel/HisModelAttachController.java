/* Stand-in for the HR base layer (kd.hr.hbp): gathers the attachments of record versions and uploads them again, through the in-memory attachment store. Not the platform's code. */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisModelAttachController {

    private static final HisModelAttachController INSTANCE = new HisModelAttachController();

    public static HisModelAttachController getInstance() {
        return INSTANCE;
    }

    public HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo param) {
        Map<Long, List<HisAttachmentBo>> map = new HashMap<>();
        // Each id gets an entry, an empty list when the record has no attachments.
        for (Long id : param.getIdSet()) {
            map.put(id, attachmentBos(param.getEntityNumber(), id));
        }
        return HisResponse.success(new HisAttachmentDataBo(param.getEntityNumber(), map));
    }

    public void uploadAttachmentMap(HisAttachmentDataBo data) {
        // Uploading only adds: an attachment whose uid is already kept replaces it, and none are
        // removed.
        data.getMapHisAttachmentBos().forEach((id, bos) -> bos.forEach(bo ->
                AttachmentServiceHelper.upload(data.getEntityNumber(), id, bo.getAttachKey(), bo.getAttachments())));
    }

    static List<HisAttachmentBo> attachmentBos(String entityNumber, Long id) {
        List<HisAttachmentBo> bos = new ArrayList<>();
        AttachmentServiceHelper.getAttachments(entityNumber, id).forEach((attachKey, attachments) ->
                bos.add(new HisAttachmentBo(attachKey, attachments)));
        return bos;
    }
}
