/*
 * Resolves superiors as the main charge persons of each org's cooperating org rather than of the
 * org itself. Ids are collected into a key-to-orgs map or an org list in the same way as for
 * department charge. An HRMP service call then maps each org to one cooperating org for queryDate.
 * Charges are queried only for those cooperating org ids, filtered to ismain "1" and translated by
 * PersonSuperiorFetchUtil. Results are keyed by the input org for org input, or by person or
 * record id after each key's org set is replaced by the matching cooperating orgs; null is
 * returned when no cooperating org or no charge is found.
 */
package kd.hrmp.hrpi.business.domian.service.superior.rule.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;

public class SupDepChargeSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {
    private static final Log LOGGER = LogFactory.getLog(SupDepChargeSuperiorFetchRuleServiceImpl.class);
    //合作类型pk值
    private static final Long COOP_TYPE = 1010L;


    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("SupDepChargeSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        List<Long> orgIds;
        Map<Long, Set<Long>> personOrgRelationMap = null;
        String queryType = null;
        // "person" is checked first, then "depemp", then "org"; only the first List found is used.
        boolean existPerson = paramMap.get("person") instanceof List;
        if (existPerson || paramMap.get("depemp") instanceof List) {
            DynamicObject[] depemps = null;
            if (existPerson) {
                queryType = "person";
                List<Long> ids = (List<Long>) paramMap.get("person");
                if (!ids.isEmpty()) {
                    //通过人员+日期 获取人员的任职信息，仅获取部门ID 和 人员ID
                    depemps = HRPIDepempRepository.listDepEmpDysByPersonAndDate(ids, "adminorg.id,person.id", queryDate);
                }
            } else if (paramMap.get("depemp") instanceof List) {
                queryType = "depemp";
                List<Long> ids = (List<Long>) paramMap.get("depemp");
                if (!ids.isEmpty()) {
                    depemps = HRPIDepempRepository.listDepByDepIds(ids, "adminorg.id");
                }
            }
            if (depemps == null || 0 == depemps.length) {
                LOGGER.info("ids or depemp is empty");
                return null;
            }
            // Person input is keyed by person id and depemp input by record id. orgIds may repeat
            // an org shared by several keys, and the service call receives it as is.
            personOrgRelationMap = new HashMap(depemps.length);
            orgIds = new ArrayList(depemps.length);
            String key = existPerson ? "person.id" : "id";
            for (DynamicObject depemp : depemps) {
                Set<Long> sets = personOrgRelationMap.computeIfAbsent(depemp.getLong(key), val -> new HashSet<>());
                Long orgId = depemp.getLong("adminorg.id");
                sets.add(orgId);
                orgIds.add(orgId);
            }
        } else if (paramMap.get("org") instanceof List) {
            queryType = "org";
            orgIds = (List<Long>) paramMap.get("org");
            if (orgIds.isEmpty()) {
                LOGGER.info("orgIds is empty");
                return null;
            }
        } else {
            LOGGER.error("param type not suported or param is empty");
            return null;
        }
        // A non-empty "<type>RelationMap" replaces both the map and orgIds, which becomes the
        // map's distinct values. For org input it makes the per-key branch below run instead of
        // the per-org one.
        if (queryType != null && paramMap.get(queryType + "RelationMap") instanceof Map) {
            Map<Long, Set<Long>> relationMap = (Map<Long, Set<Long>>) paramMap.get(queryType + "RelationMap");
            if (relationMap != null && !relationMap.isEmpty()) {
                personOrgRelationMap = relationMap;
                orgIds = relationMap.values().stream().flatMap(Set::stream).distinct().collect(Collectors.toList());
            }
        }
        // Without any cooperating org there is nothing to query, so the method stops here with
        // null.
        Map<Long, Long> supOrgTeamInfoMap = getSupOrgTeamInfo(orgIds, queryDate);
        if (null == supOrgTeamInfoMap || supOrgTeamInfoMap.isEmpty()) {
            LOGGER.info("supOrgTeamInfoMap is empty");
            return null;
        }
        // Only cooperating org ids are sent, so depChargeMap holds charges only for orgs that are
        // the cooperating org of some input org.
        List<Map<String, Object>> queryParams = PersonSuperiorFetchUtil.getDepChargeReqParam(supOrgTeamInfoMap.values(), queryDate);
        Map<String, List<Map<String, Object>>> depChargeWithDateMap = new ChargeApplicationImpl().queryChargePersonByOrgIdAndDate(queryParams);
        if (null == depChargeWithDateMap || depChargeWithDateMap.isEmpty()) {
            LOGGER.info("queryChargePersonByOrgIdAndDate result is empty");
            return null;
        }
        Map<Long, List<Map<String, Object>>> depChargeMap = new HashMap<>(depChargeWithDateMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : depChargeWithDateMap.entrySet()) {
            // The first "_" part of each key is the org id. A list left empty after dropping
            // non-main charges gets no entry.
            String[] strings = entry.getKey().split("_");
            entry.getValue().removeIf(val -> !"1".equals(val.get("ismain")));
            if (!entry.getValue().isEmpty()) {
                depChargeMap.put(Long.valueOf(strings[0]), entry.getValue());
            } else {
                LOGGER.info("all is not is main charge : {}", entry.getKey());
            }
        }
        Map<Long, List<Map<String, Object>>> result = null;
        depChargeMap = PersonSuperiorFetchUtil.translateDepChargeToSuperior(depChargeMap);
        // Each input org is mapped to its cooperating org's superiors, e.g. org 10 with
        // cooperating org 20 gets the superiors found for 20. Orgs whose cooperating org has none
        // are left out.
        if ("org".equals(queryType) && null == personOrgRelationMap) {
            result = new HashMap<>(depChargeMap.size());
            for (Map.Entry<Long, Long> entry : supOrgTeamInfoMap.entrySet()) {
                List<Map<String, Object>> list = depChargeMap.get(entry.getValue());
                if (null != list && !list.isEmpty()) {
                    result.put(entry.getKey(), list);
                }
            }
        }
        if (null != personOrgRelationMap) {
            // Each key's orgs are replaced by their cooperating orgs before lookup, e.g. person 7
            // in {10, 11} with 10 -> 20 becomes {20}, and the superiors of 20 are gathered. The
            // key's own orgs add none, even when they are the cooperating org of another input org.
            personOrgRelationMap = getPersonSupOrgRelationMap(personOrgRelationMap, supOrgTeamInfoMap);
            result = new HashMap<>(personOrgRelationMap.size());
            for (Map.Entry<Long, Set<Long>> entry : personOrgRelationMap.entrySet()) {
                List<Map<String, Object>> depChargList = new ArrayList<>();
                for (Long orgId : entry.getValue()) {
                    List<Map<String, Object>> depChargs = depChargeMap.get(orgId);
                    if (null != depChargs && !depChargs.isEmpty()) {
                        depChargList.addAll(depChargs);
                    }
                }
                if (!depChargList.isEmpty()) {
                    result.put(entry.getKey(), depChargList);
                }
            }
        }
        return result;
    }

    /**
     * 获取人员与其部门及上级部门的Map
     */
    private Map<Long, Set<Long>> getPersonSupOrgRelationMap(Map<Long, Set<Long>> personOrgRelationMap, Map<Long, Long> supOrgTeamInfoMap) {
        // Each set is new, so the relation map passed in, possibly taken from paramMap, is not
        // changed.
        Map<Long, Set<Long>> result = new HashMap<>(personOrgRelationMap.size());
        Set<Long> supOrgs;
        for (Map.Entry<Long, Set<Long>> entry : personOrgRelationMap.entrySet()) {
            supOrgs = new HashSet<>();
            for (Long orgId : entry.getValue()) {
                Long supOrgId = supOrgTeamInfoMap.get(orgId);
                if (null != supOrgId) {
                    supOrgs.add(supOrgId);
                }
            }
            // A key none of whose orgs has a cooperating org is dropped.
            if (!supOrgs.isEmpty()) {
                result.put(entry.getKey(), supOrgs);
            }
        }
        return result;
    }

    /**
     * 获取组织与其合作组织的map
     */
    private Map<Long, Long> getSupOrgTeamInfo(List<Long> orgIds, Date queryDate) {
        // Calls batchGetSupOrgTeamInfo of IHAOSOrgTeamService in the haos app with the org ids,
        // the date and COOP_TYPE. Each returned row is read as a map holding Long orgTeamId and
        // coopOrgTeamId values.
        List<Map<String, Object>> supOrgTeamInfo = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSOrgTeamService", "batchGetSupOrgTeamInfo",
                new Object[]{orgIds, queryDate, COOP_TYPE});
        if (null == supOrgTeamInfo || supOrgTeamInfo.isEmpty()) {
            return null;
        }
        // Keeps only rows whose orgTeamId was requested. Collectors.toMap throws
        // IllegalStateException when two kept rows share an orgTeamId and NullPointerException
        // when a coopOrgTeamId is null. The Long casts fail for any other value type.
        return supOrgTeamInfo.stream().filter(val -> orgIds.contains(val.get("orgTeamId")))
                .collect(Collectors.toMap(val -> (Long) val.get("orgTeamId"), val -> (Long) val.get("coopOrgTeamId")));
    }
}
