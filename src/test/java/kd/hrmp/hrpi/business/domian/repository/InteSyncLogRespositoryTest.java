/*
 * Checks the retry queries of `InteSyncLogRespository` on hrpi_syncintelog records. A log
 * qualifies when its status is "0" or "3" and calltimes is below 3; paging orders by id and starts
 * after a given id. A second test saves a log built by `InteSyncLogBuilder` for an employee
 * without a user and expects both queries to pick it up.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.domian.builder.InteSyncLogBuilder;

class InteSyncLogRespositoryTest {

    private static List<Long> ids(DynamicObject[] logs) {
        return Stream.of(logs).map(log -> log.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void retryQueriesTakePendingAndFailedLogsWithinTheCallLimit() {
        EntityStore.reset();
        long employee = save("hrpi_employee");
        long pending = save("hrpi_syncintelog", "employee", employee, "status", "0", "calltimes", 0);
        // Status "3" with calltimes 2 is still retried, while calltimes 3 and 4 reach the limit.
        // Statuses "2" and "4" are never retried.
        long failed = save("hrpi_syncintelog", "employee", employee, "status", "3", "calltimes", 2);
        save("hrpi_syncintelog", "employee", employee, "status", "3", "calltimes", 3);
        save("hrpi_syncintelog", "employee", employee, "status", "3", "calltimes", 4);
        save("hrpi_syncintelog", "employee", employee, "status", "2", "calltimes", 1);
        save("hrpi_syncintelog", "employee", employee, "status", "4", "calltimes", 0);
        long other = save("hrpi_syncintelog", "employee", save("hrpi_employee"), "status", "0", "calltimes", 0);

        // Lists are compared in order, so results must come back by ascending id.
        assertEquals(Arrays.asList(pending, failed),
                ids(InteSyncLogRespository.queryNeedSyncLogsByEmployee(Collections.singletonList(employee))));
        assertEquals(Arrays.asList(pending, failed), ids(InteSyncLogRespository.queryRetryLogsPageLimit(0L, 2)));
        // After the cursor, the next eligible log belongs to another employee: the page query does
        // not filter by employee.
        assertEquals(Collections.singletonList(other), ids(InteSyncLogRespository.queryRetryLogsPageLimit(failed, 2)));
    }

    @Test
    void aNewLogOfAnEmployeeWithoutUserIsRetried() {
        EntityStore.reset();
        long employee = save("hrpi_employee");
        DynamicObjectCollection logs = InteSyncLogBuilder.batchCreateSyncedLog(
                Collections.singletonList(Collections.singletonMap("employeeId", employee)));
        // The ids are read from the same objects after saving, so the comparison depends on save
        // assigning ids to them.
        InteSyncLogRespository.save(logs);
        List<Long> created = ids(logs.toArray(new DynamicObject[0]));

        assertEquals(created, ids(InteSyncLogRespository.queryNeedSyncLogsByEmployee(Collections.singletonList(employee))));
        // The built log's status and call count put it inside the retry conditions without any
        // further update.
        assertEquals(created, ids(InteSyncLogRespository.queryRetryLogsPageLimit(0L, 2)));
    }
}
