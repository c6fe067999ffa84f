package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;

/**
 * 负责人变更策略基类，持有一批请求共用的状态
 */
public abstract class AbstractChargePersonStrategy implements ChargePersonService {

    protected HRPIChargePersonRepository chargePersonRepository = HRPIChargePersonRepository.getInstance();

    protected IChargeApplication chargeApplication = new ChargeApplicationImpl();

    /**
     * Records the add strategy has built; their ids are what it returns.
     */
    protected List<DynamicObject> chargePersonList = new ArrayList<>();

    /**
     * Added records to push to the persons' users.
     */
    protected List<DynamicObject> synChargeToUserList = new ArrayList<>();

    /**
     * Requests keyed by "adminorg-depemp".
     */
    protected Map<String, Map<String, Object>> paramMap = new HashMap<>();

    @Override
    public abstract List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam);

    /**
     * Loads the records that already stand for the requests' adminorg and depemp pairs.
     */
    protected abstract DynamicObject[] getChargePersonByPersonAndAdminOrg(List<Map<String, Object>> chargePersonParam);
}
