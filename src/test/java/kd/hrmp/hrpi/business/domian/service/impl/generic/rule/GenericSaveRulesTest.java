/*
 * Checks the rules that PersonGenericServiceImpl.saveBatch applies while it stores relation rows.
 * Each test resets EntityStore and stores the rows the rules read with store. It then builds the
 * unsaved rows with newDy, passes them to saveBatch wrapped by param and coll, and reloads the
 * results with load. The empentrel tests cover the generated number, mid, service length, the
 * latest-record flag and the copy into hrpi_empnonentrel. The other tests cover the empposorgrel
 * copy into hrpi_emporgrelall and the work age and sync for hrpi_perserlen.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import static kd.hrmp.hrpi.business.StoreRecords.load;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.coll;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.date;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.newDy;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.param;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * The save rules of hrpi_empentrel, hrpi_empposorgrel → hrpi_emporgrelall and hrpi_perserlen, run by saveBatch.
 */
class GenericSaveRulesTest {

    private static final String EMPENTREL = "hrpi_empentrel";

    @BeforeEach
    void setUp() {
        // Clears the shared store so that rows and ids from one test cannot satisfy the lookups of
        // another.
        EntityStore.reset();
    }

    @Test
    void empentrelGetsNumberMidServiceLengthLatestFlagAndLeftCopy() {
        // Stores a status class whose id is the left constant, so that the `left` status below
        // belongs to the left class.
        store("hbss_labrelstatuscls", "id", HRPIValueConstants.NUMBER_LABSTATUSCLS_LEFT_ID);
        DynamicObject left = store("hbss_laborrelstatus", "labrelstatuscls", HRPIValueConstants.NUMBER_LABSTATUSCLS_LEFT_ID);
        // store("hbss_labrelstatuscls") adds a second class with a fresh id, which makes `working`
        // a status outside the left class.
        DynamicObject working = store("hbss_laborrelstatus", "labrelstatuscls", store("hbss_labrelstatuscls").getLong("id"));
        DynamicObject enterprise = store("hbss_enterprise", "name", "甲公司");
        // leftEmp is built, not stored, and gets its id by hand; it reaches the rules only as the
        // first collection of param, and its mid 777 must still end up on the relation.
        DynamicObject leftEmp = newDy("hrpi_employee", "mid", 777L);
        leftEmp.set("id", ORM.create().genLongId("hrpi_employee"));
        DynamicObject workingEmp = store("hrpi_employee");
        // An older current record of the same employee that is flagged latest; saving the newer
        // leftRel must clear that flag.
        DynamicObject older = store(EMPENTREL, "employee", leftEmp.getLong("id"), "startdate", date(2005, 1, 1), "islatestrecord", true,
                "iscurrentversion", true);
        // Both nonentrel rows start with empnumber OLD, so the assertions can tell which one the
        // copy rule overwrote.
        DynamicObject leftNonentrel = store("hrpi_empnonentrel", "employee", leftEmp.getLong("id"), "empnumber", "OLD", "iscurrentversion", true);
        DynamicObject workingNonentrel = store("hrpi_empnonentrel", "employee", workingEmp.getLong("id"), "empnumber", "OLD", "iscurrentversion", true);

        // startdate 2015-01-01 to enddate 2020-01-01 is five years, and adjustlength 0.5 added to
        // it gives the servicelength 5.5 asserted below.
        DynamicObject leftRel = newDy(EMPENTREL, "employee", leftEmp.getLong("id"), "laborrelstatus", left.getLong("id"),
                "startdate", date(2015, 1, 1), "enddate", date(2020, 1, 1), "adjustlength", new BigDecimal("0.5"),
                "bsed", date(2015, 1, 1), "empnumber", "E001", "enterprise", enterprise.getLong("id"),
                "lastworkdate", date(2019, 12, 31));
        // A relation in a non-left status and without dates; its employee's nonentrel must keep
        // OLD.
        DynamicObject workingRel = newDy(EMPENTREL, "employee", workingEmp.getLong("id"), "laborrelstatus", working.getLong("id"),
                "empnumber", "E002");
        // The first collection carries the employees and the second the relations.
        Map<String, Object> result = PersonGenericServiceImpl.getInstance().saveBatch(param(coll(leftEmp), coll(leftRel, workingRel)));

        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject stored = load(EMPENTREL, leftRel.getLong("id"));
        // The row had no number, so saveBatch generated one with the entity prefix.
        assertTrue(stored.getString("number").startsWith("HRPI_EMPENTREL-"));
        assertEquals(777L, stored.getLong("mid"));
        assertEquals(0, new BigDecimal("5.5").compareTo(stored.getBigDecimal("servicelength")));
        assertTrue(stored.getBoolean("islatestrecord"));
        assertFalse(load(EMPENTREL, older.getLong("id")).getBoolean("islatestrecord"));
        // The left relation's empnumber, enterprise, lastworkdate and laborrelstatus are copied
        // into the employee's current nonentrel row.
        DynamicObject copied = load("hrpi_empnonentrel", leftNonentrel.getLong("id"));
        assertEquals("E001", copied.getString("empnumber"));
        assertEquals(enterprise.getLong("id"), copied.getLong("enterprise.id"));
        assertEquals(date(2019, 12, 31), copied.getDate("lastworkdate"));
        assertEquals(left.getLong("id"), copied.getLong("laborrelstatus.id"));
        assertEquals("OLD", load("hrpi_empnonentrel", workingNonentrel.getLong("id")).getString("empnumber"));
    }

    @Test
    void empentrelNumberTakenByAnotherRecordIsRenumbered() {
        // A stored row already holds N1.
        store(EMPENTREL, "number", "N1");
        // The new row claims the same N1, so saving it has to give it a generated number instead.
        DynamicObject rel = newDy(EMPENTREL, "number", "N1", "employee", store("hrpi_employee").getLong("id"));
        PersonGenericServiceImpl.getInstance().saveBatch(param(coll(rel)));

        String number = load(EMPENTREL, rel.getLong("id")).getString("number");
        assertNotEquals("N1", number);
        assertTrue(number.startsWith("HRPI_EMPENTREL-"));
    }

    @Test
    void empposorgrelWritesBasicDataNamesIntoValidEmporgrelall() {
        // Basic-data rows whose names the rule must write as plain text into hrpi_emporgrelall.
        DynamicObject postype = store("hbss_postype", "name", "全职");
        DynamicObject adminorg = store("haos_adminorghr", "name", "研发部");
        DynamicObject actiontype = store("hbss_actiontype", "number", "hire", "name", "入职");
        // Source ids are generated up front so that the hrpi_emporgrelall rows can point at
        // sources that are only saved later.
        long sourceId = ORM.create().genLongId("hrpi_empposorgrel");
        long invalidSourceId = ORM.create().genLongId("hrpi_empposorgrel");
        // stale and target point at the same source and differ only in businessstatus; only the
        // row with "1" should receive the names.
        DynamicObject stale = store("hrpi_emporgrelall", "empposorgrel", sourceId, "businessstatus", "0");
        DynamicObject target = store("hrpi_emporgrelall", "empposorgrel", sourceId, "businessstatus", "1");
        DynamicObject invalidTarget = store("hrpi_emporgrelall", "empposorgrel", invalidSourceId, "businessstatus", "0");
        // The valid source is current, has businessstatus "1" and a boid, and refers to the three
        // basic-data rows.
        DynamicObject source = newDy("hrpi_empposorgrel", "id", sourceId, "boid", sourceId, "iscurrentversion", true,
                "businessstatus", "1", "postype", postype.getLong("id"), "adminorg", adminorg.getLong("id"), "variationtype", actiontype.getLong("id"));
        // This source has no businessstatus and no boid, and its only target row has status "0";
        // that target must stay untouched.
        DynamicObject invalidSource = newDy("hrpi_empposorgrel", "id", invalidSourceId, "iscurrentversion", true,
                "postype", postype.getLong("id"));
        Map<String, Object> result = PersonGenericServiceImpl.getInstance().saveBatch(param(coll(source, invalidSource)));

        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject updated = load("hrpi_emporgrelall", target.getLong("id"));
        assertEquals("全职", updated.getString("postype"));
        assertEquals("研发部", updated.getString("adminorg"));
        assertEquals("入职", updated.getString("variationtype"));
        // The source has no company, so nothing is written there.
        assertNull(updated.get("company"));
        assertNull(load("hrpi_emporgrelall", stale.getLong("id")).get("postype"));
        assertNull(load("hrpi_emporgrelall", invalidTarget.getLong("id")).get("postype"));
    }

    @Test
    void perserlenGetsWorkAgeAndServiceCountAndSyncsThePerson() {
        // person gets two current employee records below, which gives comsercount 2; otherPerson
        // gets none.
        DynamicObject person = store("hrpi_person");
        DynamicObject otherPerson = store("hrpi_person");
        DynamicObject prop = store("hrpi_pernontsprop", "person", person.getLong("id"), "socialworkage", new BigDecimal("3.0"));
        DynamicObject otherProp = store("hrpi_pernontsprop", "person", otherPerson.getLong("id"), "socialworkage", BigDecimal.ONE);
        store("hrpi_employee", "person", person.getLong("id"), "iscurrentversion", true);
        DynamicObject employee = store("hrpi_employee", "person", person.getLong("id"), "iscurrentversion", true);
        // joinworktime is ten years before today at the start of day in the system zone, so the
        // counted work span is 10.
        Date joinworktime = Date.from(LocalDate.now().minusYears(10).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // 10 years plus adjustworktime 1.5 gives 11.5, which is expected in both workyear and
        // socialworkage.
        DynamicObject perserlen = newDy("hrpi_perserlen", "person", person.getLong("id"), "employee", employee.getLong("id"),
                "joinworktime", joinworktime, "adjustworktime", new BigDecimal("1.5"));
        // This row has no adjustworktime and no employee; it gets no workyear, yet its
        // joinworktime is still synced to the person.
        DynamicObject noAdjust = newDy("hrpi_perserlen", "person", otherPerson.getLong("id"), "joinworktime", joinworktime);
        PersonGenericServiceImpl.getInstance().saveBatch(param(coll(perserlen, noAdjust)));

        DynamicObject stored = load("hrpi_perserlen", perserlen.getLong("id"));
        assertEquals(0, new BigDecimal("11.5").compareTo(stored.getBigDecimal("workyear")));
        assertEquals(0, new BigDecimal("11.5").compareTo(stored.getBigDecimal("socialworkage")));
        assertEquals(2, stored.getInt("comsercount"));
        assertNull(load("hrpi_perserlen", noAdjust.getLong("id")).get("workyear"));
        // The computed 11.5 and the joinworktime are written back onto the person's
        // hrpi_pernontsprop row.
        DynamicObject syncedProp = load("hrpi_pernontsprop", prop.getLong("id"));
        assertEquals(0, new BigDecimal("11.5").compareTo(syncedProp.getBigDecimal("socialworkage")));
        assertEquals(joinworktime, syncedProp.getDate("joinworktime"));
        DynamicObject otherSynced = load("hrpi_pernontsprop", otherProp.getLong("id"));
        // Without a computed work year, the other person's socialworkage of 1 stays, while
        // joinworktime is still copied.
        assertEquals(0, BigDecimal.ONE.compareTo(otherSynced.getBigDecimal("socialworkage")));
        assertEquals(joinworktime, otherSynced.getDate("joinworktime"));
    }
}
