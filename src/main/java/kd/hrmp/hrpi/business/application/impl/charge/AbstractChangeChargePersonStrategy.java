package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 变更已有负责人记录的策略基类（移除、修改、废弃）。
 * Each request names its record by the adminorg and depemp pair, as the add strategy keys them;
 * only records with datastatus "1" or "2" are looked at.
 */
public abstract class AbstractChangeChargePersonStrategy extends AbstractChargePersonStrategy {

    private static final Log LOGGER = LogFactory.getLog(AbstractChangeChargePersonStrategy.class);

    @Override
    public List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        if (CollectionUtils.isEmpty(chargePersonParam)) {
            return new ArrayList<>(0);
        }
        Map<String, List<DynamicObject>> pairRecordMap = Arrays.stream(getChargePersonByPersonAndAdminOrg(chargePersonParam))
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id") + "-" + dyn.getLong("chargeperson.id")));
        // Keyed by id, so a record named by two requests is saved and returned once.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>(16);
        for (Map<String, Object> param : chargePersonParam) {
            List<DynamicObject> records = pairRecordMap.get(param.get("adminorg") + "-" + param.get("depemp"));
            if (CollectionUtils.isEmpty(records)) {
                LOGGER.info("no charge person for adminorg-depemp {}", param.get("adminorg") + "-" + param.get("depemp"));
                continue;
            }
            change(param, records).forEach(dyn -> changed.put(dyn.getLong("id"), dyn));
        }
        if (!changed.isEmpty()) {
            chargePersonRepository.getServiceHelper().save(changed.values().toArray(new DynamicObject[0]));
        }
        return new ArrayList<>(changed.keySet());
    }

    @Override
    protected DynamicObject[] getChargePersonByPersonAndAdminOrg(List<Map<String, Object>> chargePersonParam) {
        Set<Long> adminOrgIds = chargePersonParam.stream().map(param -> (Long) param.get("adminorg")).collect(Collectors.toSet());
        Set<Long> depEmpIds = chargePersonParam.stream().map(param -> (Long) param.get("depemp")).collect(Collectors.toSet());
        chargePersonParam.forEach(param -> paramMap.put(param.get("adminorg") + "-" + param.get("depemp"), param));
        return chargePersonRepository.loadEffingByPersonAndAdminOrg(depEmpIds, adminOrgIds);
    }

    /**
     * The pair's standing record: the one with the latest effdt.
     */
    protected DynamicObject latest(List<DynamicObject> records) {
        return records.stream().max((o1, o2) -> o1.getDate("effdt").compareTo(o2.getDate("effdt"))).orElse(null);
    }

    /**
     * Changes the records of one request's pair in memory and returns those changed.
     */
    protected abstract List<DynamicObject> change(Map<String, Object> param, List<DynamicObject> records);
}
