/*
 * Checks HRPIPercreNewInitService on credential import rows for employed persons. Rows are
 * rejected for dates, for the number format of the identity type, for clashes with stored
 * credentials, and for breaking the one-major-credential-per-employee rule. Accepted rows are
 * saved with isidentity taken from their credential type and ismajor as given. The messages of a
 * row add up in a fixed order, and any failed row is left unsaved.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import static kd.hrmp.hrpi.business.init.InitTestData.batch;
import static kd.hrmp.hrpi.business.init.InitTestData.date;
import static kd.hrmp.hrpi.business.init.InitTestData.employee;
import static kd.hrmp.hrpi.business.init.InitTestData.formMeta;
import static kd.hrmp.hrpi.business.init.InitTestData.message;
import static kd.hrmp.hrpi.business.init.InitTestData.row;
import static kd.hrmp.hrpi.business.init.InitTestData.run;
import static kd.hrmp.hrpi.business.init.InitTestData.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.StoreRecords;

class HRPIPercreNewInitServiceTest {

    /**
     * Labour status with period code 1010, given to every employee these tests create.
     */
    private long employedStatus;
    /**
     * Id of a non-identity credential type, so the identity number-format check does not apply to
     * these rows.
     */
    private long passport;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        employedStatus = StoreRecords.save("hbss_laborrelstatus", "labrelstatusprd", 1010L);
        // The identity credential type gets the fixed id 1010, which rows pass directly as
        // credentialstype.
        StoreRecords.save("hbss_credentialstype", "id", 1010L, "number", "SFZ", "isidentity", true, "enable", true);
        passport = StoreRecords.save("hbss_credentialstype", "number", "HZ", "isidentity", false, "enable", true);
        // hrpi_percre inherits the multi-row template, so one person may hold several credentials.
        formMeta("hrpi_percre", true);
    }

    @Test
    void credentialsAreSavedWithIdentityAndMajorFlags() {
        employee("E001", 1L, employedStatus);
        HRPIPercreNewInitService service = service(new HRPIPercreNewInitService(), "hrpi_percre");
        DynamicObject idCard = row("hrpi_percre", "E001", "number", "110105199003071239", "credentialstype", 1010L, "ismajor", "1");
        DynamicObject pass = row("hrpi_percre", "E001", "number", "P123", "credentialstype", passport, "ismajor", "0");

        assertTrue(run(service, batch(Arrays.asList(idCard, pass), idCard, pass)));

        assertNull(message(service, idCard));
        DynamicObject savedIdCard = StoreRecords.find("hrpi_percre", new QFilter("number", "=", "110105199003071239"))[0];
        // isidentity is stored as the text "1" or "0", taken from the credential type rather than
        // from the row.
        assertEquals("1", savedIdCard.getString("isidentity"));
        assertEquals("1", savedIdCard.getString("ismajor"));
        DynamicObject savedPass = StoreRecords.find("hrpi_percre", new QFilter("number", "=", "P123"))[0];
        assertEquals("0", savedPass.getString("isidentity"));
        assertEquals("0", savedPass.getString("ismajor"));
    }

    @Test
    void datesFormatClashesAndMajorRulesRejectRows() {
        long personId = employee("E001", 1L, employedStatus);
        employee("E002", 2L, employedStatus);
        // E001 already has a stored major passport with number P999.
        StoreRecords.save("hrpi_percre", "person", personId, "number", "P999", "credentialstype", passport, "ismajor", "1",
            "iscurrentversion", true, "datastatus", "1");
        HRPIPercreNewInitService service = service(new HRPIPercreNewInitService(), "hrpi_percre");
        // One day ahead of now, so the birthday lies in the future.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        DynamicObject badIdCard = row("hrpi_percre", "E001", "number", "110105199003071238", "credentialstype", 1010L, "ismajor", "0",
            "birthday", tomorrow, "issuedate", date("2022-01-01"), "expirationdate", date("2022-01-01"));
        DynamicObject stored = row("hrpi_percre", "E001", "number", "P999", "credentialstype", passport, "ismajor", "1");
        DynamicObject major1 = row("hrpi_percre", "E002", "number", "P1", "credentialstype", passport, "ismajor", "1");
        DynamicObject major2 = row("hrpi_percre", "E002", "number", "P2", "credentialstype", passport, "ismajor", "1");

        assertTrue(run(service, batch(Arrays.asList(badIdCard, stored, major1, major2), badIdCard, stored, major1, major2)));

        // Messages appear as birthday, then validity, then number format.
        assertEquals("出生日期应早于当前日期。\n证件有效期至应晚于证件签发日期。\n证件号码格式不正确。\n", message(service, badIdCard));
        // The row clashes with P999 in both number and type, and also adds a second major
        // credential for E001.
        assertEquals("系统中已存在相同的证件信息。\n该员工在系统中已存在主证件。\n", message(service, stored));
        assertEquals("员工应有且只有一个主证件。\n", message(service, major1));
        // Both major rows of E002 are rejected, not just the second one.
        assertEquals("员工应有且只有一个主证件。\n", message(service, major2));
        // Only the credential stored in the setup remains, because all four rows failed.
        assertEquals(1, StoreRecords.find("hrpi_percre").length);
    }

    @Test
    void anEmployedRowClashesWithAStoredEmployedHolderOutsideTheBatch() {
        long holder = employee("E105", 105L, employedStatus);
        employee("E106", 106L, employedStatus);
        // E105's stored identity card uses the same number and type that E106's row brings.
        StoreRecords.save("hrpi_percre", "person", holder, "number", "110105199003071239", "credentialstype", 1010L,
            "iscurrentversion", true, "datastatus", "1");
        HRPIPercreNewInitService service = service(new HRPIPercreNewInitService(), "hrpi_percre");
        DynamicObject sameCard = row("hrpi_percre", "E106", "number", "110105199003071239", "credentialstype", 1010L, "ismajor", "0");

        assertTrue(run(service, batch(Arrays.asList(sameCard), sameCard)));

        // The clash is found against the stored record, with no other row in the batch.
        assertEquals("系统中已存在相同的证件信息。\n", message(service, sameCard));
        assertEquals(1, StoreRecords.find("hrpi_percre").length);
    }
}
