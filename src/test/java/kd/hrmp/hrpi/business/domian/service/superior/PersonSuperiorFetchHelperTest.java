/*
 * Tests PersonSuperiorFetchHelper.getSuperior, which maps each given person, depemp or org id to
 * the superiors found for it. Each superior is returned as a map of fields. setUp builds two
 * cooperating orgs, each with a head in charge, and a staff member in org A. The tests check which
 * rule answers: the head of the person's own org, or the head of the cooperating org when the
 * person is the head or the own org has no head. An optional tag picks a single rule for org
 * input. A find_parent entry in hrpi_devparamconfig makes the lookup skip superiors who are the
 * same person.
 */
package kd.hrmp.hrpi.business.domian.service.superior;

import static kd.hrmp.hrpi.business.ChargeTestData.MAX;
import static kd.hrmp.hrpi.business.ChargeTestData.charge;
import static kd.hrmp.hrpi.business.ChargeTestData.coop;
import static kd.hrmp.hrpi.business.ChargeTestData.day;
import static kd.hrmp.hrpi.business.ChargeTestData.depemp;
import static kd.hrmp.hrpi.business.ChargeTestData.org;
import static kd.hrmp.hrpi.business.ChargeTestData.person;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.EntityStore;

class PersonSuperiorFetchHelperTest {

    /**
     * Ids made in setUp and shared by the tests; headBDepemp is the depemp of K, the head of org
     * B.
     */
    private long orgA;
    private long orgB;
    private long staff;
    private long staffDepemp;
    private long headA;
    private long headADepemp;
    private long headBDepemp;

    /** Org A (head H) cooperates with org B (head K); P works in A. */
    @BeforeEach
    void setUp() {
        EntityStore.reset();
        orgA = org("A");
        orgB = org("B");
        // Links org A to org B as its cooperating org, which gives a way up from A's own head.
        coop(orgA, orgB);
        staff = person("P");
        staffDepemp = depemp(staff, orgA);
        headA = person("H");
        headADepemp = depemp(headA, orgA);
        headBDepemp = depemp(person("K"), orgB);
        // Makes each depemp the head of its org through a charge record.
        charge(orgA, headADepemp, day(-10), MAX, "1", "1");
        charge(orgB, headBDepemp, day(-10), MAX, "1", "1");
    }

    /**
     * Builds the input map of one id type, such as person, depemp or org, with the ids in a
     * mutable list.
     */
    private static Map<String, Object> param(String key, Long... ids) {
        Map<String, Object> param = new HashMap<>();
        param.put(key, new ArrayList<>(Arrays.asList(ids)));
        return param;
    }

    /** The depemp ids of the superiors found for each key. */
    private static Map<Long, List<Long>> superiors(Map<Long, List<Map<String, Object>>> result) {
        return result.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().stream().map(info -> (Long) info.get("depemp.id")).sorted().collect(Collectors.toList())));
    }

    /**
     * Builds the expected answer for a single key with its depemp ids sorted, so that it compares
     * equal to superiors.
     */
    private static Map<Long, List<Long>> answer(Long key, Long... depemps) {
        return Collections.singletonMap(key, Arrays.stream(depemps).sorted().collect(Collectors.toList()));
    }

    @Test
    void findsTheHeadOfTheOwnOrgByPersonAndByDepemp() {
        // Passing null for the date still finds the charges that setUp made.
        Map<Long, List<Map<String, Object>>> byPerson = PersonSuperiorFetchHelper.getSuperior(param("person", staff), null);

        assertEquals(answer(staff, headADepemp), superiors(byPerson));
        Map<String, Object> info = byPerson.get(staff).get(0);
        assertEquals(headA, info.get("person.id"));
        assertEquals("H", info.get("superior.number"));
        assertEquals(orgA, info.get("superioradminorg.id"));
        assertEquals("org A", info.get("superioradminorg.name"));
        // Keyed by depemp, the same staff member gets the same head.
        assertEquals(answer(staffDepemp, headADepemp),
                superiors(PersonSuperiorFetchHelper.getSuperior(param("depemp", staffDepemp), day(0))));
    }

    @Test
    void theMainHeadOfAnOrgGetsTheHeadOfTheCooperatingOrg() {
        // Head H is the superior of no one in its own org, so the answer comes from the head of
        // cooperating org B.
        assertEquals(answer(headA, headBDepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("person", headA), null)));
    }

    @Test
    void rulesAnswerInOrderAndEachOnlyForIdsLeftOpen() {
        // Org C has no head and cooperates with B; org D has neither a head nor a cooperating org.
        long orgC = org("C");
        coop(orgC, orgB);
        long headless = person("L");
        long alone = person("M");
        depemp(headless, orgC);
        depemp(alone, org("D"));

        // staff is answered by its own org's head and headless by B's head, while alone gets no
        // entry at all.
        Map<Long, List<Long>> expected = new HashMap<>(answer(staff, headADepemp));
        expected.put(headless, Collections.singletonList(headBDepemp));
        assertEquals(expected, superiors(PersonSuperiorFetchHelper.getSuperior(param("person", staff, headless, alone), null)));
    }

    @Test
    void oneTagsRulesRunOnOrgs() {
        // Tag "2" gives the org's own head, "1" the head of the cooperating org, and an unknown
        // tag gives an empty map.
        assertEquals(answer(orgA, headADepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("org", orgA), null, "2")));
        assertEquals(answer(orgA, headBDepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("org", orgA), null, "1")));
        assertEquals(Collections.emptyMap(), PersonSuperiorFetchHelper.getSuperior(param("org", orgA), null, "9"));
    }

    @Test
    void theCooperatingOrgsHeadIsNotTheSuperiorOfItsOwnStaff() {
        long inB = person("Q");
        depemp(inB, orgB);

        // Under tag "1", staff of A gets B's head, but Q, who works in B, gets no entry because
        // B's head is not its superior through cooperation.
        assertEquals(answer(staff, headBDepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("person", staff, inB), null, "1")));
    }

    @Test
    void findParentRecursesPastASuperiorThatIsTheSamePerson() {
        long orgA2 = org("A2");
        coop(orgA2, orgB);
        long both = person("M");
        // The same person M has a staff depemp and the head depemp of A2.
        long staffRecord = depemp(both, orgA2);
        long headRecord = depemp(both, orgA2);
        charge(orgA2, headRecord, day(-10), MAX, "1", "1");

        // Without the config, M's own head record counts as a superior beside B's head; with
        // find_parent set to true, the self-match is skipped and the lookup goes on to B's head.
        assertEquals(answer(both, headRecord, headBDepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("person", both), null)));
        save("hrpi_devparamconfig", "businesskey", "find_parent", "businessvalue", "true");
        assertEquals(answer(both, headBDepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("person", both), null)));
        assertEquals(answer(staffRecord, headBDepemp), superiors(PersonSuperiorFetchHelper.getSuperior(param("depemp", staffRecord), null)));
    }

    @Test
    void findParentStopsWhenTheSamePersonComesBackAgain() {
        long orgA2 = org("A2");
        long orgB2 = org("B2");
        // A2 and B2 cooperate with each other, and M heads both orgs, so walking up leads back to
        // M.
        coop(orgA2, orgB2);
        coop(orgB2, orgA2);
        long both = person("M");
        depemp(both, orgA2);
        long headA2 = depemp(both, orgA2);
        long headB2 = depemp(both, orgB2);
        charge(orgA2, headA2, day(-10), MAX, "1", "1");
        charge(orgB2, headB2, day(-10), MAX, "1", "1");

        assertEquals(answer(both, headA2, headB2), superiors(PersonSuperiorFetchHelper.getSuperior(param("person", both), null)));
        save("hrpi_devparamconfig", "businesskey", "find_parent", "businessvalue", "true");
        // With find_parent on, the walk keeps meeting M and stops with no superior.
        assertEquals(Collections.emptyMap(), PersonSuperiorFetchHelper.getSuperior(param("person", both), null));
        long other = person("N");
        depemp(other, orgA2);
        // A different person in A2 still gets M's head record, so the stop applies only to the
        // person it loops on.
        assertEquals(answer(other, headA2), superiors(PersonSuperiorFetchHelper.getSuperior(param("person", both, other), null)));
    }

    @Test
    void unsupportedOrUnknownInputGivesAnEmptyAnswer() {
        // Org input without a tag, and a person with no depemp, both give an empty map.
        assertEquals(Collections.emptyMap(), PersonSuperiorFetchHelper.getSuperior(param("org", orgA), null));
        assertEquals(Collections.emptyMap(), PersonSuperiorFetchHelper.getSuperior(param("person", person("X")), null));
    }
}
