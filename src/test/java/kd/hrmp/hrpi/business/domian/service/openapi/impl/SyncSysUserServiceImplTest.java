/*
 * Tests SyncSysUserServiceImpl, which links persons to bos_user accounts in the background, and
 * its lookup of current record ids by field value. The sync test covers three cases: a person
 * without any user, a person whose number matches an existing user, and a person already linked by
 * hrpi_personuserrel. The test then waits for the relation rows to appear before it checks them.
 */
package kd.hrmp.hrpi.business.domian.service.openapi.impl;

import static kd.hrmp.hrpi.business.StoreRecords.find;
import static kd.hrmp.hrpi.business.StoreRecords.load;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

class SyncSysUserServiceImplTest {

    private final SyncSysUserServiceImpl service = new SyncSysUserServiceImpl();

    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    @Test
    void syncSysUserCreatesOrUpdatesEachPersonsUserInTheBackground() throws InterruptedException {
        long newcomer = save("hrpi_person", "number", "P1", "name", "张三");
        long namesake = save("hrpi_person", "number", "P2", "name", "李四");
        long known = save("hrpi_person", "number", "P3", "name", "王五");
        // An existing user with the same number as P2 but another name; the sync must bind P2 to
        // it and rename it.
        long sameNumber = save("bos_user", "number", "P2", "name", "旧名", "enable", "1", "isforbidden", "0");
        // This user is already bound to the P3 person under number OLD; the sync keeps the binding
        // and updates the number to P3.
        long bound = save("bos_user", "number", "OLD", "enable", "1", "isforbidden", "0");
        save("hrpi_personuserrel", "person", known, "user", bound, "enable", "1");

        // The call returns before the work is done.
        service.syncSysUser(Arrays.asList(newcomer, namesake, known));

        // The test polls every 20 ms for up to five seconds until three relation rows exist.
        long deadline = System.currentTimeMillis() + 5000;
        while (find("hrpi_personuserrel").length < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Map<Long, Long> userOf = new HashMap<>();
        for (DynamicObject rel : find("hrpi_personuserrel")) {
            userOf.put(rel.getLong("person.id"), rel.getLong("user.id"));
        }
        assertEquals(3, userOf.size());
        DynamicObject created = load("bos_user", userOf.get(newcomer));
        assertEquals("P1", created.getString("number"));
        assertEquals("张三", created.getString("name"));
        assertEquals("1", created.getString("enable"));
        assertEquals(sameNumber, userOf.get(namesake));
        assertEquals("李四", load("bos_user", sameNumber).getString("name"));
        assertEquals(bound, userOf.get(known));
        assertEquals("P3", load("bos_user", bound).getString("number"));
    }

    /**
     * Only rows that are current and whose bankcardnum is in the list count; the result holds the
     * record ids in the order they were stored.
     */
    @Test
    void getPersonIdsByOtsGivesTheCurrentRecordsOfTheValues() {
        long first = save("hrpi_perbankcard", "bankcardnum", "6222", "iscurrentversion", true);
        save("hrpi_perbankcard", "bankcardnum", "6222", "iscurrentversion", false);
        long second = save("hrpi_perbankcard", "bankcardnum", "6333", "iscurrentversion", true);
        save("hrpi_perbankcard", "bankcardnum", "6444", "iscurrentversion", true);

        assertEquals(Arrays.asList(first, second),
                service.getPersonIdsByOts(Arrays.asList("6222", "6333"), "bankcardnum", "hrpi_perbankcard"));
    }
}
