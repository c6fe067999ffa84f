/*
 * Marks persons as heads of their orgs on their platform users. The method groups the given charge
 * records by person, maps persons to users through the relation repository, loads those users
 * whole, and edits each user's department entry rows. It then saves all loaded users in one call.
 * The class keeps no state beyond its logger.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.service.ISynChargeToUserService;

/**
 * 同步负责人信息到人员用户信息：在用户的部门分录上标记负责人
 */
public class SynChargeToUserServiceImpl implements ISynChargeToUserService {

    private static final Log LOGGER = LogFactory.getLog(SynChargeToUserServiceImpl.class);

    /**
     * Finds each head's user through the enabled person-user relation, then sets isincharge on
     * the user's entry row for the headed org, adding the row when the user has none. Persons
     * without a user are skipped.
     */
    @Override
    public void addCharge(List<DynamicObject> chargePersons) {
        // A null or empty list returns before any query is made.
        if (CollectionUtils.isEmpty(chargePersons)) {
            return;
        }
        // A person heading several orgs gets a list of all of them; a repeated org only sets the
        // same flag twice.
        Map<Long, List<Long>> personOrgMap = chargePersons.stream().collect(Collectors.groupingBy(
                dyn -> dyn.getLong("chargeperson.person.id"), Collectors.mapping(dyn -> dyn.getLong("adminorg.id"), Collectors.toList())));
        DynamicObject[] rels = HRPIBosUserRepository.getRelByPersonIds(personOrgMap.keySet().stream().collect(Collectors.toList()));
        // The map is keyed by user, and the merge keeps the first person when one user has
        // relations to several persons. A person linked to two users marks both users.
        Map<Long, Long> userPersonMap = Arrays.stream(rels).collect(Collectors.toMap(rel -> rel.getLong("user"), rel -> rel.getLong("person"), (o1, o2) -> o1));
        LOGGER.info("SynChargeToUserServiceImpl.addCharge users:{}", userPersonMap);
        // When no person has a user there is nothing to load or save.
        if (userPersonMap.isEmpty()) {
            return;
        }
        DynamicObject[] users = HRPIBosUserRepository.getBosUserAllInfoById(userPersonMap.keySet().stream().collect(Collectors.toList()));
        for (DynamicObject user : users) {
            DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
            // Walks from the user back to its person and then to every org that person heads.
            for (Long orgId : personOrgMap.get(userPersonMap.get(user.getLong("id")))) {
                // Rows are matched on the department id, and the first matching row is used.
                DynamicObject entry = entries.stream().filter(row -> row.getLong("dpt.id") == orgId).findFirst().orElse(null);
                if (entry == null) {
                    // addNew appends a row to the user's own entry collection, so the save below
                    // stores it with the user.
                    entry = (DynamicObject) entries.addNew();
                    entry.set("dpt", orgId);
                }
                entry.set("isincharge", true);
            }
        }
        // Every loaded user got at least one org above, so saving the whole array stores only
        // changed users.
        HRPIBosUserRepository.getBosUserHelper().save(users);
    }
}
