/*
 * Resolves the superiors of people, employment records or organizations as the main charge persons
 * of their own department. The input ids are turned into a map from each person or record id to
 * its admin org ids, or are taken as a plain org list. An optional "<type>RelationMap" entry in
 * paramMap can replace that map and list. Charges for all collected orgs are queried for
 * queryDate, kept only where ismain is "1", and converted by PersonSuperiorFetchUtil. They are
 * then regrouped per key of the relation map, or returned per org when no map exists; null comes
 * back for unsupported or empty input or when no charge is found.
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
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;

/**
 * 部门负责人
 */

public class DepChargeSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {
    private static final Log LOGGER = LogFactory.getLog(DepChargeSuperiorFetchRuleServiceImpl.class);


    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("DepChargeSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        List<Long> orgIds;
        Map<Long, Set<Long>> personOrgRelationMap = null;
        String queryType = null;
        // "person" takes priority: when it is a List, any "depemp" or "org" entry is ignored even
        // if present.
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
            // Keys are person ids for person input and employment record ids for depemp input.
            // orgIds may hold the same org more than once, e.g. two people in org 10 add 10 twice.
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
        // A non-empty "<type>RelationMap" overrides the map built above, and orgIds becomes its
        // distinct values. For org input this also sets personOrgRelationMap, so the result is
        // then keyed by that map's keys instead of by org id.
        if (queryType != null && paramMap.get(queryType + "RelationMap") instanceof Map) {
            Map<Long, Set<Long>> relationMap = (Map<Long, Set<Long>>) paramMap.get(queryType + "RelationMap");
            if (relationMap != null && !relationMap.isEmpty()) {
                personOrgRelationMap = relationMap;
                orgIds = relationMap.values().stream().flatMap(Set::stream).distinct().collect(Collectors.toList());
            }
        }

        // 获取部门负责人。过滤出主兼岗分标志为主的负责人信息 。构造成部门为key 负责人为value的map，返回负责人上级关系
        List<Map<String, Object>> queryParams = PersonSuperiorFetchUtil.getDepChargeReqParam(orgIds, queryDate);
        Map<String, List<Map<String, Object>>> depChargeWithDateMap = new ChargeApplicationImpl().queryChargePersonByOrgIdAndDate(queryParams);
        if (null == depChargeWithDateMap || depChargeWithDateMap.isEmpty()) {
            LOGGER.info("queryChargePersonByOrgIdAndDate result is empty");
            return null;
        }
        Map<Long, List<Map<String, Object>>> depChargeMap = new HashMap<>(depChargeWithDateMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : depChargeWithDateMap.entrySet()) {
            // Each key is split on "_" and only the first part is read as the org id, e.g. "100_x"
            // gives 100. A first part that is not a number makes Long.valueOf throw.
            String[] strings = entry.getKey().split("_");
            // Non-main charges are removed in place from the returned lists. An org whose list
            // becomes empty gets no entry, so it yields no superior below.
            entry.getValue().removeIf(val -> !"1".equals(val.get("ismain")));
            if (!entry.getValue().isEmpty()) {
                depChargeMap.put(Long.valueOf(strings[0]), entry.getValue());
            } else {
                LOGGER.info("all is not is main charge : {}", entry.getKey());
            }
        }
        Map<Long, List<Map<String, Object>>> result = null;
        depChargeMap = PersonSuperiorFetchUtil.translateDepChargeToSuperior(depChargeMap);
        // Plain org input without a relation map returns the translated map keyed by org id.
        if ("org".equals(queryType) && null == personOrgRelationMap) {
            return depChargeMap;
        }
        if (null != personOrgRelationMap) {
            result = new HashMap<>(personOrgRelationMap.size());
            // Each key collects the superiors of all its orgs, e.g. person 7 in orgs {10, 11},
            // with superiors A for 10 and none for 11, maps to [A]. Keys with nothing found are
            // left out of the result.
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
}
