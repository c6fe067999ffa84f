/*
 * Exercises the role-relation, superior and parent-role queries of `HRPIPersonRolerelRepository`.
 * setUp stores one main-in-charge role and a person with a depemp in org A. The roleRel helper
 * gives each relation its own holder whose employee has the status period passed in. Relations
 * whose employee period is 1010 are returned by the in-charge and dated queries, while those with
 * 1020 drop out unless a query ignores the employee.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static kd.hrmp.hrpi.business.ChargeTestData.MAX;
import static kd.hrmp.hrpi.business.ChargeTestData.day;
import static kd.hrmp.hrpi.business.ChargeTestData.depemp;
import static kd.hrmp.hrpi.business.ChargeTestData.employee;
import static kd.hrmp.hrpi.business.ChargeTestData.org;
import static kd.hrmp.hrpi.business.ChargeTestData.person;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRPIPersonRolerelRepositoryTest {

    private long org;
    private long role;
    private long person;
    private long personDepemp;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        org = org("A");
        // `getMainChargeRole` is shown to return this role, although its iscurrentversion is
        // false.
        role = save("hbpm_workroleshr", "enable", "1", "mainpeoincharge", true, "rolesourcetype", 1010L,
                "datastatus", "1", "iscurrentversion", false);
        person = person("P");
        personDepemp = depemp(person, org);
    }

    /** A current, effective role relation of a new person in the org whose employee is in status period prd. */
    private long roleRel(long prd) {
        // The holder's number is built from prd, so calling roleRel twice with the same prd would
        // create two persons sharing a number.
        long holder = person("R" + prd);
        return save("hrpi_personrolerel", "role", role, "person", holder, "employee", employee(holder, prd),
                "depemp", depemp(holder, org), "adminorg", org, "mainpeoincharge", true, "businessstatus", "1",
                "startdate", day(-10), "enddate", MAX, "iscurrentversion", "1", "datastatus", "1", "initstatus", "2");
    }

    private static Set<Long> ids(List<DynamicObject> records, String key) {
        return records.stream().map(dyn -> dyn.getLong(key)).collect(Collectors.toSet());
    }

    @Test
    void mainPersonsInChargeAreTheOnesInService() {
        long inService = roleRel(1010L);
        // This 1020 relation matches the org and role equally, so only the employee period
        // separates it from the one expected.
        roleRel(1020L);
        List<Long> orgs = Collections.singletonList(org);

        assertEquals(Collections.singleton(inService), ids(HRPIPersonRolerelRepository.getMainChargePeoByOrgId(orgs, null), "id"));
        // A null date and day(0) give the same single result.
        assertEquals(Collections.singleton(inService), ids(HRPIPersonRolerelRepository.getMainChargePeoByOrgId(orgs, day(0)), "id"));
        // An org with no relations gives null, not an empty list.
        assertNull(HRPIPersonRolerelRepository.getMainChargePeoByOrgId(Collections.singletonList(org("B")), null));
    }

    @Test
    void directSuperiorsComeFromReportRelationsWithAnInServiceSuperior() {
        long boss = person("B");
        long bossDepemp = depemp(boss, org);
        long bossEmployee = employee(boss, 1010L);
        long leftBoss = person("L");
        // Two report relations for the same person. The superior with employee period 1010 is
        // expected back and the one with 1020 is not.
        for (Object[] superior : new Object[][]{{boss, bossEmployee, bossDepemp}, {leftBoss, employee(leftBoss, 1020L), depemp(leftBoss, org)}}) {
            save("hrpi_empsuprel", "person", person, "depemp", personDepemp, "superior", superior[0], "superioremployee", superior[1],
                    "superiordepemp", superior[2], "superioradminorg", org, "reporttype", 1010L, "startdate", day(-10),
                    "enddate", MAX, "iscurrentversion", "1", "datastatus", "1", "initstatus", "2");
        }

        // The result is keyed by the person ids queried, and each value lists that person's
        // superiors as field maps.
        Map<Long, List<Map<String, Object>>> result = HRPIPersonRolerelRepository.getPerSuperior("person.id", Collections.singletonList(person));

        assertEquals(Collections.singleton(person), result.keySet());
        Map<String, Object> info = result.get(person).get(0);
        assertEquals(1, result.get(person).size());
        assertEquals(boss, info.get("person.id"));
        assertEquals(bossDepemp, info.get("depemp.id"));
        assertEquals(bossEmployee, info.get("employee.id"));
        assertEquals("B", info.get("superior.number"));
        // "org A" is the name the org helper gives the org created with "A".
        assertEquals("org A", info.get("superioradminorg.name"));
        // The boss has no report relation of his own and day(-20) is before every start date, so
        // the result is an empty map.
        assertEquals(Collections.emptyMap(), HRPIPersonRolerelRepository.getPerSuperior("depemp.id", Collections.singletonList(bossDepemp), day(-20)));
        // This depemp and report-type lookup returns both relations, without the superior's period
        // check.
        assertEquals(2, HRPIPersonRolerelRepository.getSuperiorByDepEmpIds(Collections.singletonList(personDepemp),
                Collections.singletonList(1010L)).length);
    }

    @Test
    void parentWorkRolesComeFromTheWorkRoleService() {
        long parent = save("hbpm_workroleshr", "enable", "1");
        long top = save("hbpm_workroleshr", "enable", "1");
        // Two chained relations, role to parent and parent to top, both of type 1010 and
        // open-ended.
        save("hbpm_rolerelation", "role", role, "parentrole", parent, "relationtype", 1010L, "bsed", day(-10), "bsled", MAX);
        save("hbpm_rolerelation", "role", parent, "parentrole", top, "relationtype", 1010L, "bsed", day(-10), "bsled", MAX);

        List<DynamicObject> relations = HRPIPersonRolerelRepository.getAllParentRelations(Collections.singleton(role));

        // Parents are followed transitively, so the top role is reached through the middle one.
        assertEquals(new HashSet<>(Arrays.asList(parent, top)), ids(relations, "parentrole.id"));
        // A role with no parent gives an empty list, not null.
        assertEquals(Collections.emptyList(), HRPIPersonRolerelRepository.getAllParentRelations(Collections.singleton(top)));
    }

    @Test
    void roleRelationsByRolePersonAndDepemp() {
        long inService = roleRel(1010L);
        long left = roleRel(1020L);
        // The helper reads back the saved relations to learn each holder's person and depemp ids.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_personrolerel");
        long holder = helper.loadSingle(inService).getLong("person.id");
        Set<Long> roles = Collections.singleton(role);

        // Without a date both relations count. With day(0) only the holder whose employee period
        // is 1010 is left.
        assertEquals(2, HRPIPersonRolerelRepository.getParentRoleRel(roles).length);
        DynamicObject[] dated = HRPIPersonRolerelRepository.getParentRoleRel(roles, day(0));
        assertEquals(1, dated.length);
        assertEquals(holder, dated[0].getLong("person.id"));
        assertEquals(role, HRPIPersonRolerelRepository.getRolesByPersonId("person.id", Collections.singletonList(holder)).get(0).getLong("role.id"));
        // day(-20) is before the relation's start date, so nothing is found.
        assertEquals(0, HRPIPersonRolerelRepository.getRolesByPersonId("person.id", Collections.singletonList(holder), day(-20)).size());
        assertEquals(1, HRPIPersonRolerelRepository.getPersonRoleByPersonIds("id", Collections.singletonList(holder),
                Collections.singletonList(org)).length);
        // The depemp lookup returns the 1020 relation, so it applies no employee-period filter.
        assertEquals(Collections.singleton(left), ids(Arrays.asList(HRPIPersonRolerelRepository.getPersonRoleRelByDepEmp("id",
                Collections.singletonList(helper.loadSingle(left).getLong("depemp.id")))), "id"));
        assertEquals(Collections.singleton(role), ids(Arrays.asList(HRPIPersonRolerelRepository.getMainChargeRole()), "id"));
        // Passing role ids with the key field "id" returns no relation.
        assertEquals(0, HRPIPersonRolerelRepository.getPersonRoleRel("id", roles).length);
    }
}
