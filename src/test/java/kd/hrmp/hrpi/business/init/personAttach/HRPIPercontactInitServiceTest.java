/*
 * Checks HRPIPercontactInitService's validation of imported phone numbers and e-mails for
 * employees whose labour status has period code 1010. A phone already stored is rejected. An
 * e-mail shared by rows of different persons is rejected for every such row, and both checks can
 * report on the same row. A row with only one of the two values is still validated and saved.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import static kd.hrmp.hrpi.business.init.InitTestData.batch;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.StoreRecords;

class HRPIPercontactInitServiceTest {

    @BeforeEach
    void reset() {
        EntityStore.reset();
    }

    @Test
    void storedAndRepeatedPhonesAndEmailsAreRejected() {
        // Labour-relation status used for every employee here; its period code 1010 is set
        // explicitly.
        long employed = StoreRecords.save("hbss_laborrelstatus", "labrelstatusprd", 1010L);
        employee("E001", 1L, employed);
        long storedPersonId = employee("E002", 2L, employed);
        employee("E003", 3L, employed);
        employee("E004", 4L, employed);
        // E002's stored contact owns this phone and mail, so later rows that reuse them clash with
        // it.
        StoreRecords.save("hrpi_percontact", "person", storedPersonId, "phone", "13800000000", "peremail", "a@x.com",
            "iscurrentversion", true);
        // hrpi_percontact is registered as a single-row entity, with no inherit path.
        formMeta("hrpi_percontact", false);
        HRPIPercontactInitService service = service(new HRPIPercontactInitService(), "hrpi_percontact");
        // Two clashes: the stored phone, and a mail that sameMail also uses for another person.
        DynamicObject storedPhone = row("hrpi_percontact", "E001", "phone", "13800000000", "peremail", "same@x.com");
        DynamicObject sameMail = row("hrpi_percontact", "E003", "phone", "13900000000", "peremail", "same@x.com");
        DynamicObject good = row("hrpi_percontact", "E004", "phone", "13700000000", "peremail", "d@x.com");

        assertTrue(run(service, batch(Arrays.asList(storedPhone, sameMail, good), storedPhone, sameMail, good)));

        // Each failed rule adds its own line ending in "\n", with the phone check first.
        assertEquals("手机号码已经存在。\n不同人员请勿初始化相同邮箱。\n", message(service, storedPhone));
        assertEquals("不同人员请勿初始化相同邮箱。\n", message(service, sameMail));
        // A passing row leaves no out-message at all, so message() returns null.
        assertNull(message(service, good));
        // The stored contact plus the good row; both failing rows were left unsaved.
        assertEquals(2, StoreRecords.find("hrpi_percontact").length);
    }

    @Test
    void rowsWithOnlyAPhoneOrOnlyAnEmailAreValidatedAndSaved() {
        employee("E001", 1L, StoreRecords.save("hbss_laborrelstatus", "labrelstatusprd", 1010L));
        formMeta("hrpi_percontact", false);
        HRPIPercontactInitService service = service(new HRPIPercontactInitService(), "hrpi_percontact");
        // E002 is created after the service is set up and is still found, so persons are looked up
        // when the batch runs.
        employee("E002", 2L, StoreRecords.find("hbss_laborrelstatus")[0].getLong("id"));
        DynamicObject phoneOnly = row("hrpi_percontact", "E001", "phone", "13800000000");
        DynamicObject mailOnly = row("hrpi_percontact", "E002", "peremail", "b@x.com");

        assertTrue(run(service, batch(Arrays.asList(phoneOnly, mailOnly), phoneOnly, mailOnly)));

        assertNull(message(service, phoneOnly));
        assertNull(message(service, mailOnly));
        assertEquals(2, StoreRecords.find("hrpi_percontact").length);
    }
}
