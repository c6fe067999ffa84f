/*
 * Exercises the user, person-user relation and sync-log queries of `HRPIBosUserRepository` against
 * an `EntityStore` that is reset before every test. setUp stores three users that differ only in
 * their enable and isforbidden flags. Each test compares id sets, so result order matters only in
 * the sync-log paging check.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

class HRPIBosUserRepositoryTest {

    /**
     * The numbers of all three users from setUp, so a number filter alone never excludes any of
     * them.
     */
    private static final List<String> NUMBERS = Arrays.asList("U1", "U2", "U3");

    /**
     * Ids of the enabled user, the forbidden but enabled user, and the disabled user, in that
     * order.
     */
    private long active;
    private long forbidden;
    private long disabled;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        active = save("bos_user", "number", "U1", "name", "张三", "idcard", "110101199001010011",
                "email", "zs@example.com", "phone", "13800000001", "enable", "1", "isforbidden", "0");
        forbidden = save("bos_user", "number", "U2", "name", "李四", "enable", "1", "isforbidden", "1");
        disabled = save("bos_user", "number", "U3", "name", "王五", "enable", "0", "isforbidden", "0");
    }

    /**
     * Reduces results to a set of ids, so assertions ignore the order in which the store returns
     * rows.
     */
    private static Set<Long> ids(DynamicObject[] objects) {
        return Stream.of(objects).map(object -> object.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> ids(Long... ids) {
        return Stream.of(ids).collect(Collectors.toSet());
    }

    @Test
    void getBosUserByTermSqlReadsEnabledUsersWithRawSql() {
        // This raw-SQL query takes column names rather than entity fields. Of the two names asked
        // for, only the enabled user comes back, because the other name belongs to the user with
        // enable "0"; a forbidden flag alone does not exclude a user here.
        List<Map<String, Object>> rows = HRPIBosUserRepository.getBosUserByTermSql("fnumber", NUMBERS,
                "ftruename", Arrays.asList("张三", "王五"));

        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        // The row maps use entity-style keys (id, name, number, idcard, email, phone) even though
        // the filters used column names.
        assertEquals(active, row.get("id"));
        assertEquals("张三", row.get("name"));
        assertEquals("U1", row.get("number"));
        assertEquals("110101199001010011", row.get("idcard"));
        assertEquals("zs@example.com", row.get("email"));
        assertEquals("13800000001", row.get("phone"));
        // A null name list drops that condition: both enabled users match by number.
        assertEquals(2, HRPIBosUserRepository.getBosUserByTermSql("fnumber", NUMBERS, "ftruename", null).size());
        // A null number list likewise drops the number condition, leaving only the name filter.
        assertEquals(1, HRPIBosUserRepository.getBosUserByTermSql("fnumber", null, "ftruename",
                Collections.singletonList("李四")).size());
        // An empty list is not treated like null: it matches nothing.
        assertTrue(HRPIBosUserRepository.getBosUserByTermSql("fnumber", null, "ftruename", Collections.emptyList()).isEmpty());
    }

    @Test
    void userQueriesApplyTheirEnableAndForbiddenRules() {
        List<Long> all = Arrays.asList(active, forbidden, disabled);
        // `getBosUser` returns only the user that is both enabled and not forbidden. The extra
        // `QFilter` narrows that further, so naming the forbidden user yields nothing.
        assertEquals(ids(active), ids(HRPIBosUserRepository.getBosUser("id", NUMBERS, null)));
        assertTrue(ids(HRPIBosUserRepository.getBosUser("id", NUMBERS, new QFilter("name", "=", "李四"))).isEmpty());
        // The id lookup keeps the forbidden user but still drops the disabled one.
        assertEquals(ids(active, forbidden), ids(HRPIBosUserRepository.getBosUserById("id", all)));
        // With sync type back_join the same enable rule applies.
        assertEquals(ids(active, forbidden), ids(HRPIBosUserRepository.getBosUserByIdAndSyn("id", all, "back_join")));
        // With openAPI all three users come back, whatever their flags.
        assertEquals(3, HRPIBosUserRepository.getBosUserByIdAndSyn("id", all, "openAPI").length);
        // The number-and-name lookup follows the id lookup's rule: forbidden users are kept and
        // disabled ones are dropped.
        assertEquals(ids(active, forbidden), ids(HRPIBosUserRepository.getBosUserByTerm("id", NUMBERS,
                Arrays.asList("张三", "李四", "王五"), "number", "name")));
    }

    @Test
    void relationQueriesFollowTheStatusAndSyncType() {
        long person = save("hrpi_person", "number", "P1");
        long formerPerson = save("hrpi_person", "number", "P2");
        long enabledRel = save("hrpi_personuserrel", "person", person, "user", active, "enable", "1");
        long disabledRel = save("hrpi_personuserrel", "person", formerPerson, "user", forbidden, "enable", "0");
        List<Long> persons = Arrays.asList(person, formerPerson);
        List<Long> users = Arrays.asList(active, forbidden);

        // For userupdate the relation's enable flag is ignored, so both relations are returned.
        assertEquals(ids(enabledRel, disabledRel), ids(HRPIBosUserRepository.getPersonUserRel("person", persons, "userupdate")));
        // For openAPI only the relation with enable "1" is returned.
        assertEquals(ids(enabledRel), ids(HRPIBosUserRepository.getPersonUserRel("person", persons, "openAPI")));
        // Filtering by user, back_quit returns only the relation with enable "0" and back_join
        // only the enabled one.
        assertEquals(ids(disabledRel), ids(HRPIBosUserRepository.getPersonUserRelBySynType("user", users, "back_quit")));
        assertEquals(ids(enabledRel), ids(HRPIBosUserRepository.getPersonUserRelBySynType("user", users, "back_join")));
        // Both lookups below return only the enabled relation, even though the disabled one
        // matches the given users and persons.
        DynamicObject[] raw = HRPIBosUserRepository.getPersonIdsByUserId(users);
        assertEquals(1, raw.length);
        assertEquals(person, raw[0].getLong("person"));
        assertEquals(1, HRPIBosUserRepository.getRelByPersonIds(persons).length);
    }

    @Test
    void syncLogQueriesPagePendingEntriesAndRecentOnes() {
        // Sync logs with status "0" qualify only while trytime is below 3. The records with
        // trytime 3 or status "1" are never paged.
        long first = save("hrpi_synclog", "number", "P1", "name", "张三", "status", "0", "trytime", 0, "createtime", new Date());
        save("hrpi_synclog", "status", "0", "trytime", 3);
        save("hrpi_synclog", "status", "1", "trytime", 0);
        long second = save("hrpi_synclog", "status", "0", "trytime", 2);
        long third = save("hrpi_synclog", "status", "0", "trytime", 1);
        // 86_400_000 ms is one day, so this record was created ten days ago. `getSyncLogByFilter`
        // must skip it although its name and number match.
        save("hrpi_synclog", "number", "P1", "name", "张三", "createtime", new Date(System.currentTimeMillis() - 10 * 86_400_000L));

        DynamicObject[] page = HRPIBosUserRepository.getSyncLog(0L, 2);
        // Pages come back in ascending id order, limited to the given size.
        assertEquals(Arrays.asList(first, second), Arrays.asList(page[0].getLong("id"), page[1].getLong("id")));
        // The first argument is an exclusive id cursor: starting after second leaves only third.
        assertEquals(ids(third), ids(HRPIBosUserRepository.getSyncLog(second, 2)));
        assertEquals(ids(first), ids(HRPIBosUserRepository.getSyncLogByFilter(Collections.singletonList("张三"),
                Collections.singletonList("P1"))));
    }
}
