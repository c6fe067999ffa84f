/*
 * Keeps platform users in line with persons. The public method splits the request by sync type and
 * hands each group to syncPersons. That method loads relations and users in batches, edits or
 * builds one user per person, and stores the users and any new relations together. The class is a
 * lazily built singleton that keeps no fields besides its logger, so calls share nothing.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;

/**
 * 人员操作服务：人员同步到平台用户
 */
public class HRPIOperationServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HRPIOperationServiceImpl.class);

    private HRPIOperationServiceImpl() {
    }

    /**
     * This is the holder idiom: the JVM builds the instance when getInstance first touches this
     * nested class, and class initialisation makes that happen only once.
     */
    private static class HRPIOperationServiceImplHolder {
        private static final HRPIOperationServiceImpl instance = new HRPIOperationServiceImpl();
    }

    public static HRPIOperationServiceImpl getInstance() {
        return HRPIOperationServiceImplHolder.instance;
    }

    /**
     * Pushes each person (keys personid, number, name, synctype) to its platform user: the user of
     * the person's relation found for the sync type is updated; a person without one is bound to the
     * enabled user with the same number, or to a new user, through a new enabled relation. Returns
     * "success" and, under "data", each person id with its user id.
     */
    public Map<String, Object> syncPersonToSysUer(List<Map<String, Object>> personList) {
        Map<Long, Long> personUser = new LinkedHashMap<>(16);
        // String.valueOf turns a missing synctype into the text "null", so such persons form their
        // own group. groupingBy yields a HashMap, so the order of the groups is not fixed. A
        // person id listed under two sync types ends with the user of whichever group is merged
        // last.
        Map<String, List<Map<String, Object>>> bySyncType = personList.stream()
                .collect(Collectors.groupingBy(person -> String.valueOf(person.get("synctype"))));
        bySyncType.forEach((syncType, persons) -> personUser.putAll(syncPersons(persons, syncType)));
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", personUser);
        return result;
    }

    private Map<Long, Long> syncPersons(List<Map<String, Object>> persons, String syncType) {
        List<Long> personIds = persons.stream().map(person -> (Long) person.get("personid")).collect(Collectors.toList());
        Map<Long, Long> relUser = new HashMap<>(16);
        for (DynamicObject rel : HRPIBosUserRepository.getPersonUserRelBySynType("person", personIds, syncType)) {
            // A person can have several relations for the sync type; putIfAbsent keeps the first
            // one the repository returns.
            relUser.putIfAbsent(rel.getLong("person.id"), rel.getLong("user.id"));
        }
        // Only persons without a relation are looked up by number, and when every person has one
        // the user query below is skipped.
        List<String> numbers = persons.stream().filter(person -> !relUser.containsKey((Long) person.get("personid")))
                .map(person -> (String) person.get("number")).collect(Collectors.toList());
        Map<String, Long> numberUser = new HashMap<>(16);
        if (!numbers.isEmpty()) {
            for (DynamicObject user : HRPIBosUserRepository.getBosUser("id,number", numbers, null)) {
                numberUser.putIfAbsent(user.getString("number"), user.getLong("id"));
            }
        }
        // Related and number-matched users are loaded with full info in one query, so they can be
        // edited and saved whole.
        List<Long> userIds = new ArrayList<>(relUser.values());
        userIds.addAll(numberUser.values());
        Map<Long, DynamicObject> usersById = new HashMap<>(16);
        for (DynamicObject user : HRPIBosUserRepository.getBosUserAllInfoById(userIds)) {
            usersById.put(user.getLong("id"), user);
        }

        List<DynamicObject> users = new ArrayList<>(persons.size());
        DynamicObjectCollection newRels = new DynamicObjectCollection();
        Map<Long, Long> personUser = new LinkedHashMap<>(16);
        for (Map<String, Object> person : persons) {
            Long personId = (Long) person.get("personid");
            String number = (String) person.get("number");
            // For example, person 7 with a relation to user 30 uses 30. Person 8 has no relation,
            // but its number E08 matches user 41, so it uses 41. With neither, userId is null, the
            // lookup below finds nothing, and a new user is built.
            Long userId = relUser.containsKey(personId) ? relUser.get(personId) : numberUser.get(number);
            DynamicObject user = usersById.get(userId);
            if (user == null) {
                user = HRPIBosUserRepository.getBosUserHelper().generateEmptyDynamicObject();
                // The id is taken up front so the new relation below can point at the user before
                // either is saved.
                user.set("id", ORM.create().genLongIds("bos_user", 1)[0]);
                user.set("enable", "1");
                user.set("isforbidden", "0");
            }
            // Number and name are written on found users too, so the platform user takes the
            // person's current values on every sync.
            user.set("number", number);
            user.set("name", person.get("name"));
            users.add(user);
            // A relation is added only for a person that had none for this sync type; existing
            // relations are left untouched.
            if (!relUser.containsKey(personId)) {
                DynamicObject rel = HRPIBosUserRepository.getPersonUserRelHelper().generateEmptyDynamicObject();
                rel.set("person", personId);
                rel.set("user", user.getLong("id"));
                rel.set("enable", "1");
                rel.set("createtime", new Date());
                newRels.add(rel);
            }
            // LinkedHashMap keeps the input order of the persons; a person id listed twice keeps
            // the user of its last entry.
            personUser.put(personId, user.getLong("id"));
        }
        // Users are stored in one batch before the relations that carry their ids.
        HRPIBosUserRepository.getBosUserHelper().save(users.toArray(new DynamicObject[0]));
        if (!newRels.isEmpty()) {
            HRPIBosUserRepository.saveUser(newRels);
        }
        LOGGER.info("syncPersonToSysUer, synctype: {}, persons: {}", syncType, personUser);
        return personUser;
    }
}
