/*
 * Drives ChargePersonServiceContext with request maps against an in-memory entity store and checks
 * the stored head records and user entries. Each test builds an org, a person and a current record
 * in setUp. It then runs requests whose operatetype codes are "0" add, "1" remove, "2" modify and
 * "3" discard, and reads results back through StoreRecords and HRPIChargePersonRepository.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.ChargeTestData.MAX;
import static kd.hrmp.hrpi.business.ChargeTestData.charge;
import static kd.hrmp.hrpi.business.ChargeTestData.day;
import static kd.hrmp.hrpi.business.ChargeTestData.depemp;
import static kd.hrmp.hrpi.business.ChargeTestData.org;
import static kd.hrmp.hrpi.business.ChargeTestData.person;
import static kd.hrmp.hrpi.business.StoreRecords.load;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;

class ChargePersonServiceContextTest {

    private long org;
    private long person;
    private long depemp;

    @BeforeEach
    void setUp() {
        // Clears the store so ids and records from one test never leak into the next.
        EntityStore.reset();
        org = org("A");
        person = person("P");
        depemp = depemp(person, org);
    }

    /**
     * Only the common keys are filled; tests add optional keys such as ismain or isSynChargeToUser
     * to the returned map.
     */
    private static Map<String, Object> request(String operateType, long org, long depemp, long person, Date effdt) {
        Map<String, Object> request = new HashMap<>();
        request.put("operatetype", operateType);
        request.put("adminorg", org);
        request.put("depemp", depemp);
        request.put("person", person);
        request.put("effdt", effdt);
        return request;
    }

    private static List<Long> run(Map<String, Object>... requests) {
        // Returns the ids of the head records the batch touched.
        return new ChargePersonServiceContext(Arrays.asList(requests)).setChargePerson();
    }

    @Test
    void validParamChecksTheEffdtOfRemovalsOnly() {
        // A removal without effdt is rejected before anything else.
        assertEquals("生效日期不能为空", new ChargePersonServiceContext(Collections.singletonList(
                request("1", org, depemp, person, null))).validParam());
        // A removal end date one day in the future is rejected; day 0 is accepted.
        assertEquals("失效日期必须早于或等于当前日期。", new ChargePersonServiceContext(Collections.singletonList(
                request("1", org, depemp, person, day(1)))).validParam());
        // An empty string means the batch is valid; an add without effdt is not rejected by
        // validParam.
        assertEquals("", new ChargePersonServiceContext(Arrays.asList(request("0", org, depemp, person, null),
                request("1", org, depemp, person, day(0)))).validParam());
    }

    @Test
    void addStoresTheHeadAndSyncsFlaggedOnesToTheirUsers() {
        long nonTsProp = save("hrpi_pernontsprop", "person", person, "iscurrentversion", "1");
        long user = save("bos_user", "number", "u1");
        save("hrpi_personuserrel", "person", person, "user", user, "enable", "1");
        long other = person("Q");
        long otherDepemp = depemp(other, org);
        long otherUser = save("bos_user", "number", "u2");
        save("hrpi_personuserrel", "person", other, "user", otherUser, "enable", "1");
        Map<String, Object> notSynced = request("0", org, otherDepemp, other, day(-1));
        notSynced.put("isSynChargeToUser", false);
        notSynced.put("ismain", "0");

        // The first request leaves ismain and isSynChargeToUser unset, so the assertions show
        // their defaults: main head, synced to the user.
        List<Long> ids = run(request("0", org, depemp, person, day(-1)), notSynced);

        assertEquals(2, ids.size());
        DynamicObject head = load("hrpi_chargeperson", ids.get(0));
        assertEquals(depemp, head.getLong("chargeperson.id"));
        assertEquals("1", head.getString("datastatus"));
        assertEquals("1", head.getString("ismain"));
        // With no end date given, the record runs to the maximum end date.
        assertEquals(MAX, head.getDate("leffdt"));
        assertEquals(nonTsProp, head.getLong("pernontsprop.id"));
        assertEquals("0", load("hrpi_chargeperson", ids.get(1)).getString("ismain"));
        DynamicObject entry = load("bos_user", user).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(org, entry.getLong("dpt.id"));
        assertTrue(entry.getBoolean("isincharge"));
        // The request with isSynChargeToUser false leaves its user without any entry.
        assertTrue(load("bos_user", otherUser).getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void addDropsRequestsThatOverlapTheStandingRangeOfTheirPair() {
        // Existing record for this org and depemp running from day -10 to day -1.
        charge(org, depemp, day(-10), day(-1), "1", "1");
        Map<String, Object> noEffdt = request("0", org, depemp, person, null);

        // A day -5 start falls inside the stored range. Neither it nor the request without effdt
        // yields a record, and no exception is raised, unlike a lone add without effdt.
        assertTrue(run(request("0", org, depemp, person, day(-5)), noEffdt).isEmpty());
        // Day 0 starts after the stored end at day -1, so only that request is stored.
        List<Long> ids = run(request("0", org, depemp, person, day(-5)), request("0", org, depemp, person, day(0)));

        assertEquals(1, ids.size());
        assertEquals(day(0), load("hrpi_chargeperson", ids.get(0)).getDate("effdt"));
        assertEquals(2, HRPIChargePersonRepository.getInstance().loadEffByDepEmp(Collections.singleton(depemp)).length);
    }

    @Test
    void addOfARecordMissingAMustInputFieldFails() {
        // A lone add without effdt throws, and nothing is stored for the depemp.
        assertThrows(KDBizException.class, () -> run(request("0", org, depemp, person, null)));
        assertEquals(0, HRPIChargePersonRepository.getInstance().loadEffByDepEmp(Collections.singleton(depemp)).length);
    }

    @Test
    void removeEndsOnlyTheRecordRunningOnTheDate() {
        long ended = charge(org, depemp, day(-30), day(-20), "1", "1");
        long running = charge(org, depemp, day(-10), MAX, "1", "1");

        // Only the record running on day 0 is ended; the one that ended at day -20 is not in the
        // result.
        assertEquals(Collections.singletonList(running), run(request("1", org, depemp, person, day(0))));

        assertEquals(day(0), load("hrpi_chargeperson", running).getDate("leffdt"));
        assertEquals(day(-20), load("hrpi_chargeperson", ended).getDate("leffdt"));
        // A record whose end date is the query day is not returned for that day.
        assertEquals(0, HRPIChargePersonRepository.getInstance()
                .queryEffChargeByOrgId("id", Collections.singletonList(org), day(0)).length);
    }

    @Test
    void modifyChangesAndDiscardVoidsTheLatestRecordOfThePair() {
        long old = charge(org, depemp, day(-30), day(-20), "1", "1");
        long current = charge(org, depemp, day(-10), MAX, "1", "1");
        // No effdt is given, so the change goes to the pair's latest record, which keeps its own
        // effdt.
        Map<String, Object> modify = request("2", org, depemp, person, null);
        modify.put("ismain", "0");
        modify.put("explain", "part time");

        assertEquals(Collections.singletonList(current), run(modify));
        assertEquals("0", load("hrpi_chargeperson", current).getString("ismain"));
        assertEquals("part time", load("hrpi_chargeperson", current).getString("explain"));
        assertEquals(day(-10), load("hrpi_chargeperson", current).getDate("effdt"));
        assertEquals("1", load("hrpi_chargeperson", old).getString("ismain"));

        // Discard returns the same latest record, after which only the older record is returned by
        // the query.
        assertEquals(Collections.singletonList(current), run(request("3", org, depemp, person, null)));
        DynamicObject[] live = HRPIChargePersonRepository.getInstance()
                .loadEffingByPersonAndAdminOrg(Collections.singleton(depemp), Collections.singleton(org));
        assertEquals(1, live.length);
        assertEquals(old, live[0].getLong("id"));
    }

    @Test
    void aMixedBatchRunsEachKnownOperateType() {
        long running = charge(org, depemp, day(-10), MAX, "1", "1");
        long other = person("Q");
        long otherDepemp = depemp(other, org);
        Map<String, Object> unknown = request("9", org, otherDepemp, other, day(-1));
        // Requests with an unknown code or no code yield no id and raise no error.
        Map<String, Object> untyped = request(null, org, otherDepemp, other, day(-1));

        List<Long> ids = run(request("0", org, otherDepemp, other, day(-1)), request("1", org, depemp, person, day(0)),
                unknown, untyped);

        // Only the add and the removal produce ids; their order is not assumed, so the test looks
        // them up by value.
        assertEquals(2, ids.size());
        assertTrue(ids.contains(running));
        assertEquals(day(0), load("hrpi_chargeperson", running).getDate("leffdt"));
        long added = ids.get(0) == running ? ids.get(1) : ids.get(0);
        assertEquals(otherDepemp, load("hrpi_chargeperson", added).getLong("chargeperson.id"));
    }
}
