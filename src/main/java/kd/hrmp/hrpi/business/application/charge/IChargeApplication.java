package kd.hrmp.hrpi.business.application.charge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonParam;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * 负责人应用服务
 */
public interface IChargeApplication {

    /**
     * Checks and saves new hrpi_chargeperson records.
     */
    void addChargePerson(ChargePersonParam chargePersonParam);

    /**
     * The effective head records held by each given person in the given org on the given date;
     * rows answer ismain and chargeperson.id.
     */
    DynamicObject[] queryChargeTag(List<QueryTagParam> params);

    /**
     * The effective heads of each requested org on the requested date, keyed "orgId_yyyy-MM-dd";
     * orgs without a head get no key.
     */
    Map<String, List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> params);
}
