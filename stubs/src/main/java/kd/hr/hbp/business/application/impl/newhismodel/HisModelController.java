/* Stand-in for the HR base layer (kd.hr.hbp): the history model's version change for records without an effective-date line, on the in-memory store: each given object becomes the current version of its boid, and the earlier current version is kept as not current. Not the platform's code. */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisModelController implements IHisModelController {

    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param) {
        if (!EnumHisOperateType.NO_TIME_SAVE_VERSION.getType().equals(param.getOperateType())) {
            return HisResponse.error("unsupported operate type: " + param.getOperateType());
        }
        DynamicObject[] hisDyns = param.getHisDyns();
        if (hisDyns == null || hisDyns.length == 0) {
            return HisResponse.error("hisDyns is empty");
        }
        for (DynamicObject dyn : hisDyns) {
            if (dyn.getLong("boid") == 0L) {
                return HisResponse.error("boid of version " + dyn.getLong("id") + " is empty");
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(param.getEntityNumber());
        Map<Long, List<HisAttachmentBo>> attachmentBos = param.getMapHisAttachmentBos();
        for (DynamicObject dyn : hisDyns) {
            long id = dyn.getLong("id");
            if (param.isEffImmediately()) {
                DynamicObject[] earlier = helper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("boid", "=", dyn.getLong("boid")), new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("id", "!=", id)});
                for (DynamicObject old : earlier) {
                    old.set("iscurrentversion", false);
                    carryAttachments(param.getEntityNumber(), old.getLong("id"), id, attachmentBos);
                }
                helper.save(earlier);
            }
            dyn.set("iscurrentversion", param.isEffImmediately());
        }
        helper.save(hisDyns);
        return HisResponse.success(new VersionChangeRespData());
    }

    /** A new version that brings no attachments of its own takes those of the version it replaces. */
    private void carryAttachments(String entityNumber, long oldId, long newId, Map<Long, List<HisAttachmentBo>> attachmentBos) {
        if (attachmentBos == null || !attachmentBos.getOrDefault(newId, new ArrayList<>()).isEmpty()) {
            return;
        }
        List<HisAttachmentBo> carried = new ArrayList<>();
        for (HisAttachmentBo bo : HisModelAttachController.attachmentBos(entityNumber, oldId)) {
            List<Map<String, Object>> attachments = new ArrayList<>();
            bo.getAttachments().forEach(attachment -> {
                Map<String, Object> copy = new HashMap<>(attachment);
                copy.put("billPkId", String.valueOf(newId));
                attachments.add(copy);
            });
            carried.add(new HisAttachmentBo(bo.getAttachKey(), attachments));
        }
        attachmentBos.put(newId, carried);
    }
}
