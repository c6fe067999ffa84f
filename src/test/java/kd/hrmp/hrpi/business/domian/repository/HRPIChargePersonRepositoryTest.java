/*
 * Checks the org, date, person, depemp, position and id filters of `HRPIChargePersonRepository` on
 * charge records built by `ChargeTestData`. setUp creates one org and three charge records.
 * endsToday (depemp1) runs from day(-10) to day(0). pending (depemp2) starts day(-10), is
 * open-ended and has datastatus "2". future (depemp1) starts day(1). Most assertions compare id
 * sets, so order does not matter.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static kd.hrmp.hrpi.business.ChargeTestData.MAX;
import static kd.hrmp.hrpi.business.ChargeTestData.charge;
import static kd.hrmp.hrpi.business.ChargeTestData.day;
import static kd.hrmp.hrpi.business.ChargeTestData.depemp;
import static kd.hrmp.hrpi.business.ChargeTestData.org;
import static kd.hrmp.hrpi.business.ChargeTestData.person;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

class HRPIChargePersonRepositoryTest {

    /**
     * The repository is obtained as a shared instance; the records it reads are rebuilt for every
     * test by setUp.
     */
    private final HRPIChargePersonRepository repository = HRPIChargePersonRepository.getInstance();
    private long org;
    private long person;
    private long depemp1;
    private long depemp2;
    private long endsToday;
    private long pending;
    private long future;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        org = org("A");
        person = person("P");
        depemp1 = depemp(person, org);
        depemp2 = depemp(person("Q"), org);
        // The last charge argument ends up as datastatus, as `loadOneById` shows for pending
        // further down.
        endsToday = charge(org, depemp1, day(-10), day(0), "1", "1");
        pending = charge(org, depemp2, day(-10), MAX, "1", "2");
        future = charge(org, depemp1, day(1), MAX, "1", "1");
    }

    private static Set<Long> ids(Collection<DynamicObject> records) {
        return records.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> ids(DynamicObject... records) {
        return ids(Arrays.asList(records));
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void readsByOrgAndDate() {
        List<Long> orgs = Collections.singletonList(org);
        // At day(-1) only endsToday counts as effective: pending is excluded by its datastatus and
        // future has not started.
        assertEquals(set(endsToday), ids(repository.queryEffChargeByOrgId("id", orgs, day(-1))));
        // At day(0), the end date of endsToday, nothing is effective any more.
        assertEquals(set(), ids(repository.queryEffChargeByOrgId("id", orgs, day(0))));
        // This date query keeps the datastatus "2" record that the effective query drops.
        assertEquals(set(endsToday, pending), ids(repository.queryChargeByOrgIdAndDate("id", orgs, day(-1))));
        // Records that started before day(0) come back, whether or not they have ended; future is
        // not among them.
        assertEquals(set(endsToday, pending), ids(repository.queryPastChargeByOrgId("id", orgs, day(0))));
        // `queryChargeManByOrgIdAndDate` returns all three records at day(0), including the one
        // that starts tomorrow.
        assertEquals(set(endsToday, pending, future), ids(repository.queryChargeManByOrgIdAndDate(set(org), day(0))));
    }

    @Test
    void readsByPersonDepempPositionAndId() {
        List<Long> persons = Collections.singletonList(person);
        assertEquals(set(endsToday), ids(repository.queryEffChargeByPersonId("id", persons, day(-1))));
        // The window day(-3)..day(0) overlaps endsToday only; pending belongs to another person.
        assertEquals(set(endsToday), ids(repository.queryEffChargeByPersonAndOrgAndDate("id", persons, day(-3), day(0), set(org))));
        // Moving the window to day(1)..day(2) picks the record that starts then.
        assertEquals(set(future), ids(repository.queryEffChargeByPersonAndOrgAndDate("id", persons, day(1), day(2), set(org))));
        // The depemp load applies no date filter but still drops the datastatus "2" record.
        assertEquals(set(endsToday, future), ids(repository.loadEffByDepEmp(set(depemp1, depemp2))));
        // org + 1 is an org id no record carries, so the org argument filters everything out.
        assertEquals(set(), ids(repository.loadEffByDepEmp(set(depemp1), org + 1)));
        // The effective load rejects pending, while the "effing" variant below returns only it.
        assertEquals(set(), ids(repository.loadEffByPersonAndAdminOrg(set(depemp2), set(org))));
        assertEquals(set(pending), ids(repository.loadEffingByPersonAndAdminOrg(set(depemp2), set(org))));
        // The extra filter on effdt narrows the result to the record starting after day(0).
        assertEquals(set(future), ids(repository.queryChargeByDepEmpAndAdminOrg("id", set(depemp1), set(org),
                new QFilter("effdt", ">", day(0)))));
        // chargeperson.id holds the depemp id, not a person id.
        assertEquals(depemp1, repository.queryOriginalChargeByDepEmps("id,chargeperson.id", set(depemp1))[0].getLong("chargeperson.id"));

        long position = save("hbpm_positionhr", "number", "POS");
        long positioned = save("hrpi_depemp", "person", person, "adminorg", org, "position", position);
        long head = charge(org, positioned, day(-1), MAX, "1", "1");
        long headPending = charge(org, positioned, day(-1), MAX, "1", "2");
        // By position, the load drops the datastatus "2" record and the query keeps it.
        assertEquals(set(head), ids(repository.loadByPositionIds(set(position))));
        assertEquals(set(head, headPending), ids(repository.queryByPositionIds(set(position))));

        assertEquals("2", repository.loadOneById(pending).getString("datastatus"));
        assertEquals(set(pending), ids(repository.queryOriginalByIdList("id", Collections.singletonList(pending))));
        // The keys are passed as an Object array, so ids can be handed over without conversion.
        assertEquals(set(pending, future), ids(repository.loadByPks(new Object[]{pending, future})));
    }

    @Test
    void isDepEmpAreChargeAnswersEveryDepemp() {
        long otherOrg = org("B");
        // This depemp belongs to org, but its charge record names otherOrg.
        long headsOtherOrg = depemp(person("R"), org);
        charge(otherOrg, headsOtherOrg, day(-1), MAX, "1", "1");
        long noRecord = depemp(person("S"), org);

        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(depemp1, true);
        expected.put(headsOtherOrg, false);
        expected.put(noRecord, false);
        // Every depemp asked about gets an entry: the one holding a charge in another org and the
        // one without any record both map to false, not to a missing key.
        assertEquals(expected, repository.isDepEmpAreCharge(set(depemp1, headsOtherOrg, noRecord)));
    }
}
