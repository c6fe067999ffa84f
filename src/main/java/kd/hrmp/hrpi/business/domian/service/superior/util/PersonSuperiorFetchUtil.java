package kd.hrmp.hrpi.business.domian.service.superior.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

/**
 * 查询上级领导工具类
 */
public class PersonSuperiorFetchUtil {

    /**
     * Superior-info key and the charge field it is read from.
     */
    private static final String[][] SUPERIOR_FROM_CHARGE = {
        {"person.id", "chargeperson.person.id"},
        {"depemp.id", "chargeperson.id"},
        {"employee.id", "chargeperson.employee.id"},
        {"superior.number", "chargeperson.person.number"},
        {"superior.name", "chargeperson.person.name"},
        {"superior.headsculpture", "chargeperson.person.headsculpture"},
        {"superioradminorg.id", "adminorg.id"},
        {"superioradminorg.name", "adminorg.name"},
        {"superioradminorg.number", "adminorg.number"}};

    /**
     * A missing date means today.
     */
    public static Date handleQueryDate(Date queryDate) {
        return queryDate == null ? DateUtil.getCurrentDate() : queryDate;
    }

    /**
     * One head request per distinct org, all on the same date.
     */
    public static List<Map<String, Object>> getDepChargeReqParam(Collection<Long> orgIds, Date queryDate) {
        return orgIds.stream().distinct().map(orgId -> {
            Map<String, Object> param = new HashMap<>(2);
            param.put("adminorg", orgId);
            param.put("date", queryDate);
            return param;
        }).collect(Collectors.toList());
    }

    /**
     * Turns each org's head maps into superior-info maps: the head's person, depemp and employee
     * ids, its number, name and photo as superior.*, and the headed org as superioradminorg.*.
     */
    public static Map<Long, List<Map<String, Object>>> translateDepChargeToSuperior(Map<Long, List<Map<String, Object>>> depChargeMap) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(depChargeMap.size());
        depChargeMap.forEach((orgId, charges) -> {
            List<Map<String, Object>> superiors = new ArrayList<>(charges.size());
            for (Map<String, Object> charge : charges) {
                Map<String, Object> superior = new HashMap<>(16);
                for (String[] keys : SUPERIOR_FROM_CHARGE) {
                    superior.put(keys[0], charge.get(keys[1]));
                }
                superiors.add(superior);
            }
            result.put(orgId, superiors);
        });
        return result;
    }
}
