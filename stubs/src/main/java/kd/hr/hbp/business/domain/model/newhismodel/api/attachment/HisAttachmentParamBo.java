/* Stand-in for the HR base layer (kd.hr.hbp): which records' attachments to gather. Not the platform's code. */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.Set;

public class HisAttachmentParamBo {

    private String entityNumber;
    private Set<Long> idSet;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }
}
