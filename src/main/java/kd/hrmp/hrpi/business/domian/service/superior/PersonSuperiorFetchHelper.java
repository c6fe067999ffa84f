/*
 * Finds the superior (leader) records for a set of persons or department-employment (depemp)
 * records as of a date. getSuperior loads the records, tags each through the charge application,
 * and for each tag runs getSuperiorByRule, which calls the configured rule plugins in order. Each
 * plugin receives only the ids still unresolved. When the find_parent dev parameter is "true" and
 * a returned superior is another record of the same person, the lookup recurses from that record.
 * A visited set shared across the whole call, plus a depth limit of 20, stops that recursion.
 * Results are keyed by person id when queried by person, otherwise by depemp id, and are
 * deduplicated by depemp.id.
 */
package kd.hrmp.hrpi.business.domian.service.superior;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.config.IDevParamConfigService;
import kd.hrmp.hrpi.business.domian.repository.HBSSBaseDataRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * 查询上级领导帮助类
 *
 */
public class PersonSuperiorFetchHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonSuperiorFetchHelper.class);
    /**
     * One shared instance, used by getDepempTagMap for every tag query.
     */
    private static final IChargeApplication CHARGE_APPLICATION = new ChargeApplicationImpl();

    public static Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate) {
        // A new set per public call, so the cycle guard covers only this call's recursion tree.
        Set<Long> visitedDepEmpIds = new HashSet<>();
        Map<Long, List<Map<String, Object>>> superiorMap =
            getSuperiorRecursion(paramMap, queryDate, 0, visitedDepEmpIds);
        // Deduplication is needed because getSuperiorRecursion concatenates the lists that
        // different tags return for the same key.
        return removeDupDepEmpId(superiorMap);
    }

    /**
     * 去重
     *
     * @param superiorMap key-人id或基础人员信息ID，value-上级信息map
     * @return 去重后的map
     */
    private static Map<Long, List<Map<String, Object>>>
    removeDupDepEmpId(Map<Long, List<Map<String, Object>>> superiorMap) {
        // Per key, keeps the first map for each non-zero Long depemp.id. Maps whose id is missing,
        // not a Long, or zero are always kept, and null or empty maps are dropped. Keys with a
        // null or empty list are left out. Example: [{depemp.id=5},{depemp.id=5},{depemp.id=7}]
        // becomes the first 5 and the 7.
        Map<Long, List<Map<String, Object>>> retMap = new HashMap<>(16);
        for (Entry<Long, List<Map<String, Object>>> entries : superiorMap.entrySet()) {
            Long key = entries.getKey();
            List<Map<String, Object>> value = entries.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            Set<Long> depIds = new HashSet<>(16);
            List<Map<String, Object>> tmpList = new ArrayList<>(10);
            for (Map<String, Object> map : value) {
                if (map == null || map.size() == 0) {
                    continue;
                }
                long depEmpId = 0L;
                if (map.containsKey("depemp.id")) {
                    Object depObj = map.get("depemp.id");
                    if (depObj instanceof Long) {
                        depEmpId = (Long)depObj;
                    }
                }
                // Set.add returns false for an id already seen, which is what skips the later
                // duplicate.
                if (depEmpId != 0L && !depIds.add(depEmpId)) {
                    continue;
                }
                tmpList.add(map);
            }
            retMap.put(key, tmpList);
        }
        return retMap;
    }

    /**
     * 递归到最上级
     *
     * @param paramMap 查询条件
     * @param queryDate 查询日期
     * @return person-上级
     */
    private static Map<Long, List<Map<String, Object>>> getSuperiorRecursion(Map<String, Object> paramMap,
        Date queryDate, int recursionTime, Set<Long> visitedDepEmpIds) {
        // Loads the records to resolve, groups them by tag, and calls getSuperiorByRule once per
        // tag, merging the answers. recursionTime and visitedDepEmpIds pass through unchanged
        // here; only getSuperiorByRule advances them. Any exception is logged and yields an empty
        // map.
        LOGGER.info("PersonSuperiorFetchHelper#getSuperior paramMap:{}, queryDate:{}", paramMap, queryDate);

        try {
            queryDate = PersonSuperiorFetchUtil.handleQueryDate(queryDate);
            // 获取查询人员
            DynamicObject[] depemps;
            // 获取所有人员的任职经历(为了求多部门标签)
            DynamicObject[] depempsByPersonIds = null;

            List<Long> ids;
            String queryKey;
            // 传入人员
            if (paramMap.get("person") instanceof List) {
                ids = (List<Long>)paramMap.get("person");
                queryKey = "person";
                // In person mode depempsByPersonIds stays null, so containMySelf detects
                // same-person superiors using only these date-filtered records.
                depemps = HRPIDepempRepository.listDepEmpDysByPersonAndDate(new ArrayList<>(ids),
                    "adminorg.id,person.id,enddate,employee.laborrelstatus.id", queryDate);
            }
            // 传入部门
            else if (paramMap.get("depemp") instanceof List) {
                ids = (List<Long>)paramMap.get("depemp");
                queryKey = "depemp";
                // In depemp mode records are loaded by id without a date. All records of their
                // persons are then loaded so containMySelf can tell whether a superior's record
                // belongs to the person of the queried record.
                depemps = HRPIDepempRepository.listDepByDepIds(ids,
                    "adminorg.id,person.id,enddate,employee.laborrelstatus.id");
                if (HRArrayUtils.isNotEmpty(depemps)) {
                    List<Long> personIds = Arrays.stream(depemps).map(dy -> dy.getLong("person.id"))
                        .collect(Collectors.toList());
                    depempsByPersonIds = HRPIDepempRepository.listDepEmpDysByPerson(personIds);
                }
            } else {
                LOGGER.error("param type not suported or param is empty");
                return new HashMap<>(0);
            }

            if (depemps == null || depemps.length == 0) {
                LOGGER.error("fetch depemp is empty");
                return new HashMap<>(0);
            }

            // Must be read before "person" is removed below, otherwise it would always be false.
            boolean outExistPerson = paramMap.get("person") instanceof List;
            Map<Long, Long> personDepempMap = null;
            if ("person".equals(queryKey)) {
                // 过滤掉人id参数，递归的话重复，干扰结果
                personDepempMap = new HashMap<>(depemps.length);
                // This mutates the caller's map. It matters because getNewParamMap(paramMap,
                // result) checks "person" before "depemp", so a leftover person list would make
                // later rules query by person instead of the tag's depemp subset.
                paramMap.remove("person");
                LOGGER.info("remove person ids：{}", paramMap);
            }
            // Only in person mode, maps each depemp id to its person id so that results keyed by
            // depemp id can be re-keyed by person at the merge.
            for (DynamicObject depemp : depemps) {
                if (personDepempMap != null) {
                    personDepempMap.put(depemp.getLong("id"), depemp.getLong("person.id"));
                }
            }
            LOGGER.info("personDepempMap：{}", personDepempMap);

            // key-tag，value-部门经历id
            Map<String, List<Long>> depempTagMap = getDepempTagMap(depemps, queryDate, outExistPerson);

            // ids.size() is only a capacity hint; the key count can differ.
            Map<Long, List<Map<String, Object>>> result = new HashMap<>(ids.size());

            for (Map.Entry<String, List<Long>> entry : depempTagMap.entrySet()) {
                // 重点：针对同类不同tag
                Map<String, Object> newParamMap = getNewParamMap(paramMap, "depemp", entry.getValue());
                // 过滤出当前部门的任职经历
                filterDepempRelationMap(newParamMap, entry.getValue());
                Map<Long, List<Map<String, Object>>> res =
                    getSuperiorByRule(newParamMap, queryDate, entry.getKey(), depempsByPersonIds, depemps,
                        outExistPerson, recursionTime, visitedDepEmpIds);
                if (res != null) {
                    // 如果根据人查，则返回人id
                    Map<Long, Long> finalPersonDepempMap = personDepempMap;
                    // In person mode the key becomes the person id. A person with records under
                    // several tags gets their lists concatenated.
                    res.forEach((key, value) -> {
                        result.merge(
                            finalPersonDepempMap != null ? finalPersonDepempMap.get(key) : key, value, (value1, value2) -> {
                                // value1 is the list already stored in result, so addAll changes
                                // that list in place.
                                value1.addAll(value2);
                                return value1;
                            });
                    });
                }
            }
            return result;
        } catch (Exception ex) {
            LOGGER.error("PersonSuperiorFetchHelper#getSuperior ex：", ex);
            return new HashMap<>(0);
        }
    }

    /**
     * 打标签
     *
     * @param depemps 需要打标签的任职经历信息
     * @param queryDate 查询时间
     * @param existPerson true-传入人，false-传入部门
     * @return key-tag，value-部门经历id
     */
    private static Map<String, List<Long>>
    getDepempTagMap(DynamicObject[] depemps, Date queryDate, boolean existPerson) {
        // Builds one tag query per record from its person, admin org and queryDate. It then groups
        // the returned chargeperson.id values by ismain, and every input depemp id left untagged
        // goes under "2". In depemp mode, returned ids outside the input are dropped; in person
        // mode they are kept. Example: input 11, 12, 13 with rows (11,"1") and (99,"1") in depemp
        // mode gives {"1":[11], "2":[12,13]}.
        List<QueryTagParam> queryTagParamList = new ArrayList<>(depemps.length);
        List<Long> depempIds = new ArrayList<>(depemps.length);
        for (DynamicObject depemp : depemps) {
            QueryTagParam param = new QueryTagParam();
            Long personId = depemp.getLong("person.id");
            param.setPersonId(personId);
            param.setDepId(depemp.getLong("adminorg.id"));
            param.setDate(queryDate);
            queryTagParamList.add(param);
            Long depempId = depemp.getLong("id");
            depempIds.add(depempId);
        }
        Map<String, List<Long>> depempTagMap = new HashMap<>(4);
        DynamicObject[] chargePersons = CHARGE_APPLICATION.queryChargeTag(queryTagParamList);
        LOGGER.info("queryChargeTag result：{}", chargePersons);
        // 没有标签，默认当做非主
        if (chargePersons == null || chargePersons.length == 0) {
            // With no tag rows at all, every input record falls under "2".
            depempTagMap.put("2", depempIds);
            return depempTagMap;
        }

        Arrays.stream(chargePersons).forEach(chargePerson -> {
            String tag = chargePerson.getString("ismain");
            // chargeperson.id is compared with depemp ids below, so it is handled as a depemp id.
            long depId = chargePerson.getLong("chargeperson.id");

            // 入参非人id，则过滤掉接口返回非当前人的数据
            if (!existPerson && !depempIds.contains(depId)) {
                return;
            }

            List<Long> pers = depempTagMap.computeIfAbsent(tag, val -> new ArrayList<>());
            pers.add(depId);

        });
        // Removing every tag's ids leaves only the input records that got no tag.
        List<Long> newIds = new ArrayList<>(depempIds);
        depempTagMap.forEach((key, value) -> {
            newIds.removeAll(value);
        });
        if (!newIds.isEmpty()) {
            depempTagMap.put("2", newIds);
        }
        return depempTagMap;
    }

    private static Map<String, Object> getNewParamMap(Map<String, Object> paramMap, String queryKey,
        List<Long> ids) {
        // The HashMap copy constructor copies the entries, so the lists inside are still shared
        // with paramMap.
        Map<String, Object> newParamMap = new HashMap<>(paramMap);
        newParamMap.put(queryKey, ids);
        return newParamMap;
    }

    /**
     * 过滤部门经历关系映射，只保留给定部门经历ID对应的映射
     *
     * @param paramMap 入参map，可能包含depempRelationMap
     * @param depempIds 需要过滤保留的部门经历ID列表
     */
    private static void filterDepempRelationMap(Map<String, Object> paramMap, List<Long> depempIds) {
        // 主子集部门经历登记：需要传主子集经历id关系进来
        String relationMapKey = "depempRelationMap";
        // Replaces depempRelationMap with a new map holding only the entries whose key is in
        // depempIds; the caller's relation map itself is not modified. An absent, non-Map or empty
        // value leaves paramMap as it is. Example: {11:{a}, 12:{b}} with ids [11] becomes
        // {11:{a}}.
        Object relationMapObj = paramMap.get(relationMapKey);
        if (!(relationMapObj instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<Long, Set<Long>> relationMap = (Map<Long, Set<Long>>)relationMapObj;
        if (relationMap.isEmpty()) {
            return;
        }
        Set<Long> depempIdSet = new HashSet<>(depempIds);
        Map<Long, Set<Long>> filteredMap = new HashMap<>(relationMap.size());
        for (Entry<Long, Set<Long>> entry : relationMap.entrySet()) {
            if (depempIdSet.contains(entry.getKey())) {
                filteredMap.put(entry.getKey(), entry.getValue());
            }
        }
        paramMap.put(relationMapKey, filteredMap);
    }

    /**
     * 获取每个任职经历查询上级信息的date(比如说人员当前已离职，但是需要查他在职时的上级领导，则需要用他的离职时间来查)
     *
     * @param depemps 任职经历id
     * @param queryDate 前端传入的参数时间
     * @return key:任职经历id,value:查询任职经历的时间
     */
    private static Map<Long, Date> getDepempQueryDateMap(DynamicObject[] depemps, Date queryDate) {
        Set<Long> labStatusSet = Arrays.stream(depemps).map(val -> val.getLong("employee.laborrelstatus.id"))
            .collect(Collectors.toSet());
        Map<Long, Long> labStatusSetMap = HBSSBaseDataRepository.queryLabStatusPrd(labStatusSet);
        Map<Long, Date> map = new HashMap<>(depemps.length);
        for (DynamicObject depemp : depemps) {
            Long statusId = depemp.getLong("employee.laborrelstatus.id");
            Date endDate = null;
            // 如果不在职，需要用他离职时间来查询上级信息
            if (labStatusSetMap == null || labStatusSetMap.get(statusId) == 1010L) {
                map.put(depemp.getLong("id"), queryDate);
                continue;
            }
            endDate = depemp.getDate("enddate");
            if (endDate == null || queryDate.compareTo(endDate) <= 0) {
                map.put(depemp.getLong("id"), queryDate);
            } else {
                map.put(depemp.getLong("id"), endDate);
            }
        }
        return map;
    }

    /**
     * Runs the rules of one given tag with no record arrays. containMySelf then builds no
     * mappings, so no recursion happens here even when find_parent is "true".
     */
    public static Map<Long, List<Map<String, Object>>>
    getSuperior(Map<String, Object> paramMap, Date queryDate, String tag) {
        return getSuperiorByRule(paramMap, queryDate, tag, null, null, false, 0,
            new HashSet<>());
    }

    /**
     * 获取上级领导
     *
     * @param paramMap 查询条件
     * @param queryDate 查询日期
     * @param tag 标签
     * @param depempsByPersonIds 同一人所有任职经历
     * @param depempByDepEmpIds 请求部门所有任职经历
     * @param outExistPerson 是否传入人
     * @param recursionTime 已递归次数,标记查询上级时递归次数，超过20次强制停止
     * @param visitedDepEmpIds 已访问的部门经历ID集合，用于检测循环引用
     * @return 上级领导信息 Map<查询人id，上级信息>
     */
    private static Map<Long, List<Map<String, Object>>> getSuperiorByRule(Map<String, Object> paramMap, Date queryDate,
        String tag, DynamicObject[] depempsByPersonIds, DynamicObject[] depempByDepEmpIds, boolean outExistPerson,
        int recursionTime, Set<Long> visitedDepEmpIds) {

        // 主子集部门经历登记：需要传主子集经历关系进来
        String relationMapRoleKey = "roleRelationMap";
        // Runs the tag's rules in order. Each rule receives only the ids not yet answered, and
        // putIfAbsent keeps the first rule's answer for an id.
        String relationMapOrgKey = "orgRelationMap";

        // 是否需要递归查找上级
        String findParent = IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("find_parent");

        LOGGER.info("PersonSuperiorFetchHelper#getSuperior paramMap:{}, queryDate:{},tag:{}", paramMap, queryDate, tag);

        queryDate = PersonSuperiorFetchUtil.handleQueryDate(queryDate);
        // 返回结果
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        // 查询上级领导
        List<Map<String, Object>> rules = SuperiorRuleConfig.getSuperiorRule(tag);
        LOGGER.info("tag:{},superiorRule:{}", tag, rules);

        if (CollectionUtils.isNotEmpty(rules)) {
            for (Map<String, Object> rule : rules) {
                // Example: depemp [1,2,3] with result already holding key 2 passes [1,3] to this
                // rule.
                Map<String, Object> newParamMap = getNewParamMap(paramMap, result);
                Map<Long, List<Map<String, Object>>> res = executePlugin(rule, newParamMap, queryDate);

                // Recursion is skipped when the caller supplied either relation map.
                if ("true".equals(findParent) && !paramMap.containsKey(relationMapRoleKey)
                    && !paramMap.containsKey(relationMapOrgKey)) {
                    Map<Long, List<Long>> samePersonDepMap = new HashMap<>(16);
                    Map<Long, Set<Long>> depempOrgRelationMap = new HashMap<>(16);// 主子集部门经历的经历关系(上级机构数据存在)
                    // Besides its return value, containMySelf fills samePersonDepMap (superior
                    // depemp → queried depemps that pointed to it) and depempOrgRelationMap.
                    Map<String, Object> cycleSuperiorMap =
                        containMySelf(res, depempsByPersonIds, depempByDepEmpIds, outExistPerson, samePersonDepMap,
                            depempOrgRelationMap);// 查看结果直接直属上级中是否存在上级是自身(人)
                    // 同一个人在上个部门扮演的部门经历有交集的人数据提取到paramMap中
                    if (HRMapUtils.isNotEmpty(cycleSuperiorMap) && recursionTime < 20) {
                        // 检测部门经历循环：如果待递归的部门经历ID已全部在已访问集合中，说明进入了循环
                        List<Long> cycleDepEmpIds = (List<Long>)cycleSuperiorMap.get("depemp");
                        // If every record to recurse on was already visited anywhere in this call
                        // tree, the answers that point to them are dropped, the rule's other
                        // answers are kept and the next rules run.
                        if (CollectionUtils.isNotEmpty(cycleDepEmpIds)
                            && visitedDepEmpIds.containsAll(cycleDepEmpIds)) {
                            LOGGER.warn(
                                "PersonSuperiorFetchHelper detected recursion cycle for depempIds:{}, recursionTime:{}",
                                cycleDepEmpIds, recursionTime);
                            // 打断环路，保留其余结果
                            samePersonDepMap.values().forEach(res.keySet()::removeAll);
                            res.forEach(result::putIfAbsent);
                            continue;
                        }
                        // 将本轮即将递归的部门经历记入已访问集合
                        if (CollectionUtils.isNotEmpty(cycleDepEmpIds)) {
                            // Marked before recursing, so a deeper level that reaches the same
                            // records stops at the check above.
                            visitedDepEmpIds.addAll(cycleDepEmpIds);
                        }
                        if (HRMapUtils.isNotEmpty(depempOrgRelationMap)) {
                            // Passed down so the next level's filterDepempRelationMap can narrow
                            // it per tag.
                            cycleSuperiorMap.put("depempRelationMap", depempOrgRelationMap);
                        }
                        LOGGER.info("getSuperiorRecursion->:{},superiorRecursionPersonId:{}:recursionTime:{}",
                            samePersonDepMap, cycleSuperiorMap, recursionTime);
                        // 递归查询上级信息，传递已访问集合，检测循环
                        Map<Long, List<Map<String, Object>>> superiorCycleMap =
                            getSuperiorRecursion(cycleSuperiorMap, queryDate, recursionTime + 1,
                                visitedDepEmpIds);
                        // 覆盖之前的值，跑包含自己的递归
                        List<Long> supDepEmpIds = (List<Long>)cycleSuperiorMap.get("depemp");
                        // The deeper answer for each superior record replaces the answer of every
                        // queried record that pointed to it. Example: query 11 returned superior
                        // 12, which is another record of the same person. Recursion on 12 returns
                        // {12:[X]}, so res gets 11→[X].
                        if (CollectionUtils.isNotEmpty(supDepEmpIds)) {
                            for (Long supDepEmpId : supDepEmpIds) {
                                List<Long> queryDepEmpIds = samePersonDepMap.get(supDepEmpId);
                                if (CollectionUtils.isNotEmpty(queryDepEmpIds)) {
                                    for (Long depEmpId : queryDepEmpIds) {
                                        if (depEmpId == null || depEmpId == 0L) {
                                            continue;
                                        }
                                        // A missing key yields a fresh empty list, so the queried
                                        // record ends up with no superiors.
                                        List<Map<String, Object>> list = superiorCycleMap.getOrDefault(supDepEmpId,
                                            Lists.newArrayListWithExpectedSize(48));
                                        // 查询到的上级是空的，说明存在递归不清楚的自身上级，需要返回上级为是空的
                                        if (res == null || res.size() <= 0) {
                                            res = new HashMap<>(16);
                                        }
                                        // 需要查看现在的递归是否依然存在自身
                                        Map<String, Object> retCycleSuperiorMap =
                                            containMySelf(superiorCycleMap, depempsByPersonIds, depempByDepEmpIds,
                                                false, new HashMap<>(16), new HashMap<>(16));
                                        // If any entry of the deeper result still points to a
                                        // record of its own person, the answer is emptied rather
                                        // than returning that person.
                                        if (HRMapUtils.isNotEmpty(retCycleSuperiorMap)) {
                                            LOGGER.info("getSuperiorRecursion->contain_Clear:{}",
                                                retCycleSuperiorMap);
                                            list = new ArrayList<>();
                                        }
                                        // Overwrites the same-person superior this rule first
                                        // returned.
                                        res.put(depEmpId, list);
                                    }
                                }
                            }
                        }
                        if (res != null && res.size() > 0) {
                            res.forEach(result::putIfAbsent);
                        }
                        // Returns right after the first rule that triggers recursion, so the
                        // remaining rules are not run.
                        return result;
                    }
                }
                // 结果放到最后
                LOGGER.info("tag:{},rule:{}, match_result:{}", tag, rule, res != null ? res.keySet() : null);
                // Earlier rules win because putIfAbsent never overwrites.
                if (res != null && res.size() > 0) {
                    res.forEach(result::putIfAbsent);
                }
            }
        }
        return result;
    }

    /**
     * 判断某一层的上级是否存在自身
     *
     * @param res 每次获取上级领导返回值
     * @param depempsByPersonIds 传入人的所有任职经历
     * @param depempByDepEmpIds 传入部门所有人的任职经历
     * @param existPerson 是否传入人
     * @return 存在自身时，key为depemp、value为对应上级部门经历id的map
     */
    private static Map<String, Object> containMySelf(Map<Long, List<Map<String, Object>>> res,
        DynamicObject[] depempsByPersonIds, DynamicObject[] depempByDepEmpIds, boolean existPerson,
        Map<Long, List<Long>> samePersonDepMap, Map<Long, Set<Long>> depempOrgRelationMap) {
        // Builds depemp→person and person→records indexes from both arrays. For every superior in
        // res, containSamePerson then checks whether the queried record and the superior's record
        // belong to one person. In person mode the person comes from the queried key via the
        // request records. In depemp mode it comes from the superior's record via all records of
        // the persons. Returns {"depemp": superior ids}, which may repeat an id, or an empty map.
        Map<String, Object> recMap = new HashMap<>(2);
        // An empty map here means no recursion in getSuperiorByRule.
        if (HRMapUtils.isEmpty(res) || depempOrgRelationMap == null) {
            return recMap;
        }
        // 获取上一个节点人员id和获取当前人员id映射
        Map<Long, Long> allDepPersonByPersonMap = new HashMap<>(16);
        Map<Long, List<Map<Long, Long>>> personToDepByPerMap = new HashMap<>(16);
        getDataMapping(depempByDepEmpIds, allDepPersonByPersonMap, personToDepByPerMap);

        // 获取直属上级人员id和直属上级人员id映射
        Map<Long, Long> allDepPersonByDepEmpMap = new HashMap<>(16);
        Map<Long, List<Map<Long, Long>>> personToDepByDepMap = new HashMap<>(16);
        getDataMapping(depempsByPersonIds, allDepPersonByDepEmpMap, personToDepByDepMap);

        // 逐一比较存在未递归到顶的情况
        List<Long> depEmpIds = new ArrayList<>(10);
        for (Entry<Long, List<Map<String, Object>>> entries : res.entrySet()) {
            Long queryKey = entries.getKey();
            List<Map<String, Object>> retSuperiors = entries.getValue();
            if (CollectionUtils.isEmpty(retSuperiors) || queryKey == null) {
                continue;
            }
            for (Map<String, Object> map : retSuperiors) {
                // 获取直属上级人员id
                Long supDepId = (Long)map.get("depemp.id");
                Long supOrgId = (Long)map.get("superioradminorg.id");
                if (existPerson) {
                    // 传入人时
                    Long personId = allDepPersonByPersonMap.get(queryKey);
                    List<Map<Long, Long>> demList = personToDepByPerMap.get(personId);
                    containSamePerson(samePersonDepMap, depempOrgRelationMap, depEmpIds, queryKey, supDepId, supOrgId,
                        demList);
                } else {
                    // 传入部门时
                    Long personId = allDepPersonByDepEmpMap.get(supDepId);// 直属上级人员
                    List<Map<Long, Long>> demList = personToDepByDepMap.get(personId);
                    containSamePerson(samePersonDepMap, depempOrgRelationMap, depEmpIds, queryKey, supDepId, supOrgId,
                        demList);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(depEmpIds)) {
            recMap.put("depemp", depEmpIds);
        }
        return recMap;
    }

    /**
     * 判断查询人和上级是否是同一个人
     *
     * @param samePersonDepMap key上级部门经历，value查询人部门经历
     */
    private static void containSamePerson(Map<Long, List<Long>> samePersonDepMap,
        Map<Long, Set<Long>> depempOrgRelationMap, List<Long> depEmpIds, Long queryKey, Long supDepId, Long supOrgId,
        List<Map<Long, Long>> demList) {
        // demList holds one person's records. Finding both queryKey and supDepId in it means the
        // superior is the same person. Example: demList [{11:p1},{12:p1}], queryKey 11, supDepId
        // 12 adds 12 to depEmpIds and makes samePersonDepMap {12:[11]}. A null or empty demList
        // does nothing.
        if (CollectionUtils.isNotEmpty(demList)) {
            Set<Long> depEmpSet = new HashSet<>();
            for (Map<Long, Long> depMap : demList) {
                // 获取当前人员部门经历信息
                for (Entry<Long, Long> tmpMap : depMap.entrySet()) {
                    depEmpSet.add(tmpMap.getKey());
                }
            }
            // 查询人部门经历和上级部门经历属于同一人，说明上级还未查询到最上级
            if (depEmpSet.contains(queryKey) && depEmpSet.contains(supDepId)) {
                depEmpIds.add(supDepId);
                List<Long> depIds = samePersonDepMap.get(supDepId);
                // Reuses an existing list, so several queried records pointing to one superior
                // record are all kept.
                if (CollectionUtils.isEmpty(depIds)) {
                    depIds = new ArrayList<>();
                }
                depIds.add(queryKey);
                samePersonDepMap.put(supDepId, depIds);
                // 维护主子集部门经历关系：上级部门经历id -> 上级直属机构id
                if (supOrgId != null) {
                    // Collects the superior's superioradminorg.id under its record; later it
                    // becomes depempRelationMap for the recursive query.
                    depempOrgRelationMap.computeIfAbsent(supDepId, val -> new HashSet<>()).add(supOrgId);
                }
            }
        }
    }

    /**
     * 获取人员ID和部门经历信息映射
     *
     * @param depempsByPersonIds 查询的所有部门经历
     * @param allDepPersonByDepEmpMap 人和部门经历映射
     * @param personToDepByDepMap 人和多部门经历的映射
     */
    private static void getDataMapping(DynamicObject[] depempsByPersonIds, Map<Long, Long> allDepPersonByDepEmpMap,
        Map<Long, List<Map<Long, Long>>> personToDepByDepMap) {
        // Example: records (11,p1), (12,p1), (13,p2) give {11:p1, 12:p1, 13:p2} and
        // {p1:[{11:p1},{12:p1}], p2:[{13:p2}]}. A null or empty array leaves both maps untouched.
        if (HRArrayUtils.isNotEmpty(depempsByPersonIds)) {
            for (DynamicObject dy : depempsByPersonIds) {
                long depEmpId = dy.getLong("id");
                long personId = dy.getLong("person.id");
                allDepPersonByDepEmpMap.put(depEmpId, personId);
                // 往多部门list里面增加
                List<Map<Long, Long>> maps = personToDepByDepMap.get(personId);
                // A new list only when the person first appears; later records append to the same
                // list.
                if (maps == null || maps.size() == 0) {
                    maps = new ArrayList<>(10);
                }
                Map<Long, Long> tmpMap = new HashMap<>(16);
                tmpMap.put(depEmpId, personId);
                maps.add(tmpMap);
                personToDepByDepMap.put(personId, maps);
            }
        }
    }

    private static Map<String, Object>
    getNewParamMap(Map<String, Object> paramMap, Map<Long, List<Map<String, Object>>> result) {
        // Until some ids are answered, the original map is returned as it is.
        if (result.size() > 0) {
            boolean existPerson = paramMap.get("person") instanceof List;
            if (existPerson || paramMap.get("depemp") instanceof List) {
                List<Long> ids = null;
                String queryType = null;
                // 传入人员
                if (existPerson) {
                    ids = (List<Long>)paramMap.get("person");
                    queryType = "person";
                }
                // 传入部门
                else if (paramMap.get("depemp") instanceof List) {
                    ids = (List<Long>)paramMap.get("depemp");
                    queryType = "depemp";
                }
                if (ids != null && !ids.isEmpty()) {
                    Map<String, Object> newParamMap = new HashMap<>(paramMap);
                    Set<Long> hasDataIds = result.keySet();
                    // Copied so removeIf does not change the caller's list. If every id is
                    // answered, the rule still receives an empty list.
                    List<Long> newIds = ids.stream().collect(Collectors.toList());
                    newIds.removeIf(val -> hasDataIds.contains(val));
                    newParamMap.put(queryType, newIds);
                    return newParamMap;
                }
            }
        }
        return paramMap;
    }

    /**
     * 通过反射调用插件
     */
    private static Map<Long, List<Map<String, Object>>>
    executePlugin(Map<String, Object> rule, Map<String, Object> paramMap, Date queryDate) {
        try {
            // The handler class is instantiated through its no-arg constructor on every call. A
            // blank name or any exception (missing class, failed cast, plugin error) gives null,
            // which callers treat as no result.
            String className = (String)rule.get("handler");
            if (HRStringUtils.isEmpty(className)) {
                LOGGER.info("handler class is null,the rule:{}", rule);
                return null;
            }
            Class<?> clazz = Class.forName(className);
            IHRPIPersonSuperiorFetchRuleService service = (IHRPIPersonSuperiorFetchRuleService)clazz.newInstance();
            Integer searchLevel = (Integer)rule.get("searchlevel");
            // A missing or non-positive searchlevel becomes 1.
            if (searchLevel == null || searchLevel < 1) {
                searchLevel = 1;
            }
            return service.getSuperior(paramMap, queryDate, searchLevel);
        } catch (Exception ex) {
            LOGGER.error("getSuperior_ex:", ex);
        }
        return null;
    }
}
