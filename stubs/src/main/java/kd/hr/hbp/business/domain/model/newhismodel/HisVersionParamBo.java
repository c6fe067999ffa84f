/* Stand-in for the HR base layer (kd.hr.hbp): the parameters of a history-model version change. Not the platform's code. */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisVersionParamBo {

    private String entityNumber;
    private boolean effImmediately;
    private String operateType;
    private DynamicObject[] hisDyns;
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }
}
