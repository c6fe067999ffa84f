/* Stand-in for the HR base layer (kd.hr.hbp): the history model's version operations. Not the platform's code. */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

public interface IHisModelController {

    HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param);
}
