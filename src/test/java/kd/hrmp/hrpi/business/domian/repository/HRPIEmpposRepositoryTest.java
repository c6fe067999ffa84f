/*
 * Checks the paging, current-version, save and version-grouping reads of `HRPIEmpposRepository` on
 * hrpi_empposorgrel records. setUp resets the store and creates one org. The emppos helper makes
 * each record current, effective and initialised, so only the arguments passed decide the tests.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static kd.hrmp.hrpi.business.ChargeTestData.day;
import static kd.hrmp.hrpi.business.ChargeTestData.depemp;
import static kd.hrmp.hrpi.business.ChargeTestData.org;
import static kd.hrmp.hrpi.business.ChargeTestData.person;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

class HRPIEmpposRepositoryTest {

    private long org;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        org = org("A");
    }

    /** A current, effective, initialised position record of the person. */
    private long emppos(long person, long depemp, Object adminOrgVid) {
        return save("hrpi_empposorgrel", "person", person, "depemp", depemp, "adminorg", org, "adminorgvid", adminOrgVid,
                "startdate", day(-10), "iscurrentversion", "1", "datastatus", "1", "initstatus", "2");
    }

    private static List<Long> ids(DynamicObject[] records) {
        return Arrays.stream(records).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void batchReadsPageByKey() {
        long p1 = person("P1");
        long p2 = person("P2");
        // The first three records get adminorgvid 0 and the fourth gets the org id.
        // batchQueryEmppos never returns the fourth, so a nonzero adminorgvid keeps a record out
        // of these pages.
        long first = emppos(p1, depemp(p1, org), 0L);
        long second = emppos(p1, depemp(p1, org), 0L);
        long third = emppos(p2, depemp(p2, org), 0L);
        emppos(p2, depemp(p2, org), org);

        // Pages are ordered by id and start after the given id, with the limit counting records.
        assertEquals(Arrays.asList(first, second), ids(HRPIEmpposRepository.batchQueryEmppos(0L, 2)));
        assertEquals(Collections.singletonList(third), ids(HRPIEmpposRepository.batchQueryEmppos(second, 2)));
        // Here the cursor is a person id and the limit counts persons. Starting after P1 yields
        // P2's two records, and starting after P2 yields none.
        assertEquals(2, HRPIEmpposRepository.batchQueryAllEmpPos(new QFilter("adminorg", "=", org), p1, 10).length);
        assertEquals(0, HRPIEmpposRepository.batchQueryAllEmpPos(new QFilter("adminorg", "=", org), p2, 10).length);
        // With limit 1, both of P1's records come back, because the limit counts persons, not
        // rows.
        assertEquals(Arrays.asList(first, second), ids(HRPIEmpposRepository.batchQueryAllEmpPos(new QFilter("adminorg", "=", org), 0L, 1)));
    }

    @Test
    void currentRecordsByNumberAndDepempAndSave() {
        long person = person("P1");
        long depemp = depemp(person, org);
        long current = emppos(person, depemp, 0L);
        // Same person and depemp but iscurrentversion "0": both lookups below must skip it.
        save("hrpi_empposorgrel", "person", person, "depemp", depemp, "iscurrentversion", "0", "datastatus", "1", "initstatus", "2");

        assertEquals(Collections.singletonList(current), ids(HRPIEmpposRepository.batchQueryEmpPosByNumber(Collections.singletonList("P1"))));
        DynamicObject[] byDepemp = HRPIEmpposRepository.batchQueryAllEmpPosByDepEmp(Collections.singletonList(depemp), "id,name");
        assertEquals(Collections.singletonList(current), ids(byDepemp));

        // The objects returned by the query are changed in place and passed straight to
        // saveEmppos. The re-read proves the name was written back.
        byDepemp[0].set("name", "renamed");
        HRPIEmpposRepository.saveEmppos(Arrays.asList(byDepemp));
        assertEquals("renamed", HRPIEmpposRepository.batchQueryAllEmpPosByDepEmp(Collections.singletonList(depemp), "id,name")[0].getString("name"));
    }

    @Test
    void versionRowsAreGroupedByBoid() {
        // The boid used below is this record's own id. The record itself is not returned, because
        // its boid field is not set.
        long boid = emppos(person("P1"), 0L, 0L);
        // Only this version row is non-current, initialised and in the filtered org. The two rows
        // after it fail on initstatus and on the adminorg filter.
        long version = save("hrpi_empposorgrel", "boid", boid, "iscurrentversion", "0", "initstatus", "2", "adminorg", org);
        save("hrpi_empposorgrel", "boid", boid, "iscurrentversion", "0", "initstatus", "1");
        save("hrpi_empposorgrel", "boid", boid, "iscurrentversion", "0", "initstatus", "2");

        Map<Long, List<DynamicObject>> versions = HRPIEmpposRepository.getVidByBoId("hrpi_empposorgrel", "id,boid",
                Collections.singletonList(boid), Collections.singletonList(new QFilter("adminorg", "=", org)));

        assertEquals(Collections.singleton(boid), versions.keySet());
        assertEquals(Collections.singletonList(version), ids(versions.get(boid).toArray(new DynamicObject[0])));
        // An empty boid list yields an empty map rather than null.
        assertEquals(Collections.emptyMap(), HRPIEmpposRepository.getVidByBoId("hrpi_empposorgrel", "id,boid",
                Collections.emptyList(), Collections.emptyList()));
    }
}
