/*
 * Tests syncing a time zone from each employee's base-location city onto the linked platform user,
 * and the sync log rows this writes. setUp resets the in-memory store and builds the shared data:
 * one city with a zone and one without, and two employees of whom only one is linked to an enabled
 * user. Each test passes base-location records to syncTimeZoneToBosUserByBaseLocation, then reads
 * back the user and the log entity. The second test passes its own log map, so the service updates
 * that row instead of adding one.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static kd.hrmp.hrpi.business.StoreRecords.find;
import static kd.hrmp.hrpi.business.StoreRecords.load;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InteInfoServiceImplTest {

    /**
     * Name of the sync log entity, used by logOf and by the direct queries in both tests.
     */
    private static final String LOG = "hrpi_syncintelog";

    /**
     * Ids are rebuilt by setUp before each test. The city of place has a time zone and the city of
     * placeWithoutZone has none.
     */
    private long place;
    private long placeWithoutZone;
    private long withUser;
    private long withoutUser;
    private long user;

    @BeforeEach
    void setUp() {
        // Clears every stored row so counts such as find(LOG).length see only this test's data.
        EntityStore.reset();
        long zone = save("inte_timezone", "number", "Asia/Shanghai");
        // The admin division is saved first, carrying the zone id, and the location then points at
        // it as its city.
        place = save("hbss_location", "city", save("bd_admindivision", "timezone", zone));
        placeWithoutZone = save("hbss_location", "city", save("bd_admindivision"));
        withUser = save("hrpi_employee");
        withoutUser = save("hrpi_employee");
        user = save("bos_user", "number", "U1", "enable", "1");
        // Only withUser gets a person-user relation, so withoutUser has no platform user to
        // update.
        save("hrpi_personuserrel", "employee", withUser, "user", user, "enable", "1");
    }

    /**
     * Saves the row and reloads it, so the service receives the stored form with its references
     * filled.
     */
    private DynamicObject baseLocation(long employee, long location) {
        return load("hrpi_baselocation", save("hrpi_baselocation", "employee", employee, "location", location));
    }

    private static DynamicObject logOf(long employee) {
        // Filtering on methodname skips log rows that tests save directly without one, such as the
        // pending row.
        DynamicObject[] logs = find(LOG, new QFilter("employee", "=", employee), new QFilter("methodname", "=", "updateUserTimeZone"));
        assertEquals(1, logs.length);
        return load(LOG, logs[0].getLong("id"));
    }

    @Test
    void syncSetsTheUsersTimeZoneAndLogsEachEmployeeWhoseCityHasOne() {
        // A log already open for withUser. The test expects it to end with status "4", while the
        // sync writes a separate updateUserTimeZone row.
        long pending = save(LOG, "employee", withUser, "status", "0", "calltimes", 1);
        long noZoneEmployee = save("hrpi_employee");
        // Built but never saved, so its id 999 matches no stored base location. It is mixed in
        // with the three stored rows.
        DynamicObject notStored = new HRBaseServiceHelper("hrpi_baselocation").generateEmptyDynamicObject();
        notStored.set("id", 999L);
        notStored.set("employee", withUser);
        List<DynamicObject> locations = Arrays.asList(notStored, baseLocation(withUser, place),
                baseLocation(withoutUser, place), baseLocation(noZoneEmployee, placeWithoutZone));

        // A null log map leaves the service to find or create the log rows itself.
        InteInfoServiceImpl.getInstance().syncTimeZoneToBosUserByBaseLocation(locations, null);

        assertEquals("Asia/Shanghai", load("bos_user", user).getString("timezone.number"));
        assertEquals("4", load(LOG, pending).getString("status"));
        DynamicObject synced = logOf(withUser);
        assertEquals("2", synced.getString("status"));
        assertEquals(1, synced.getInt("calltimes"));
        assertEquals(user, synced.getLong("user_id"));
        DynamicObject noUser = logOf(withoutUser);
        assertEquals("0", noUser.getString("status"));
        assertEquals("无法获取平台用户ID", noUser.getString("errorlog"));
        // An employee whose city has no zone gets no log row at all.
        assertEquals(0, find(LOG, new QFilter("employee", "=", noZoneEmployee)).length);
    }

    @Test
    void aFailedUpdateIsRecordedOnTheCallersLog() {
        long ghost = save("hrpi_employee");
        // User id 777 was never stored, so the relation points at a missing user and the update
        // fails.
        save("hrpi_personuserrel", "employee", ghost, "user", 777L, "enable", "1");
        long logId = save(LOG, "employee", ghost, "status", "3", "calltimes", 1);
        Map<Long, DynamicObject> logMap = new HashMap<>();
        // Keyed by employee id, which tells the service to reuse this row.
        logMap.put(ghost, load(LOG, logId));

        InteInfoServiceImpl.getInstance().syncTimeZoneToBosUserByBaseLocation(
                Collections.singletonList(baseLocation(ghost, place)), logMap);

        DynamicObject log = load(LOG, logId);
        assertEquals("3", log.getString("status"));
        // The reused row's calltimes goes from 1 to 2, and its error text names the missing user
        // id. Only one log row exists afterwards.
        assertEquals(2, log.getInt("calltimes"));
        assertTrue(log.getString("errorlog").contains("777"));
        assertEquals(1, find(LOG).length);
    }
}
