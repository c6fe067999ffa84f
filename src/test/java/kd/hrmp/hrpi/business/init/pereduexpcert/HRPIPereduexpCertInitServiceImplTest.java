/*
 * Drives HRPIPereduexpCertInitServiceImpl through initData, validation and save on education
 * import rows, each carrying certificate entries. Valid rows become hrpi_pereduexp records, and
 * each has hrpi_pereduexpcert records linked by the education id. Failing rows get a message keyed
 * by their middle-table id. rollbackAll then deletes what the batch saved.
 */
package kd.hrmp.hrpi.business.init.pereduexpcert;

import static kd.hrmp.hrpi.business.init.InitTestData.batch;
import static kd.hrmp.hrpi.business.init.InitTestData.date;
import static kd.hrmp.hrpi.business.init.InitTestData.employee;
import static kd.hrmp.hrpi.business.init.InitTestData.message;
import static kd.hrmp.hrpi.business.init.InitTestData.run;
import static kd.hrmp.hrpi.business.init.InitTestData.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.StoreRecords;

class HRPIPereduexpCertInitServiceImplTest {

    /**
     * The person id of employee E001, which a saved education must point to.
     */
    private long personId;
    /**
     * The id of an empty certificate type, used as the certtype of every entry.
     */
    private long certType;

    @BeforeEach
    void setUp() {
        // Clears the in-memory store so each test starts with no records.
        EntityStore.reset();
        personId = employee("E001", 1L, null);
        // Gives E001 a current employment-relation record beside the employee record made by
        // employee().
        StoreRecords.save("hrpi_empentrel", "empnumber", "E001", "person", personId, "iscurrentversion", true, "datastatus", "1");
        certType = StoreRecords.save("hbss_certtype");
    }

    /**
     * Graduation is fixed at 2014-07-01, so the admission date decides whether the date rule
     * passes; each row has one certificate entry.
     */
    private DynamicObject eduRow(String empNumber, String admission) {
        DynamicObject row = new HRBaseServiceHelper("hrpi_pereduexpcertinit").generateEmptyDynamicObject();
        row.set("id", ORM.create().genLongId("hrpi_pereduexpcertinit"));
        row.set("empnumber", empNumber);
        row.set("admissiondate", date(admission));
        row.set("gradutiondate", date("2014-07-01"));
        DynamicObject entry = (DynamicObject) row.getDynamicObjectCollection("entryentity").addNew();
        entry.set("certtype", certType);
        entry.set("number", "C1");
        return row;
    }

    @Test
    void validRowsAreSavedWithCertificatesAndFailingRowsReported() {
        // The service is set up for hrpi_pereduexp while its rows use the hrpi_pereduexpcertinit
        // layout.
        HRPIPereduexpCertInitServiceImpl service = service(new HRPIPereduexpCertInitServiceImpl(), "hrpi_pereduexp");
        DynamicObject good = eduRow("E001", "2010-09-01");
        DynamicObject unknown = eduRow("E404", "2010-09-01");
        DynamicObject late = eduRow("E001", "2015-09-01");

        assertTrue(run(service, batch(Arrays.asList(good, unknown, late), good, unknown, late)));

        // A row that passes gets an empty message here, not null as in the other import services.
        assertEquals("", message(service, good));
        assertEquals("根据工号查找不到对应的自然人信息。\n", message(service, unknown));
        // Admission in 2015 is after graduation in 2014, so the row fails the date rule.
        assertEquals("毕业日期必须晚于或等于入学日期。\n", message(service, late));
        DynamicObject[] edus = StoreRecords.find("hrpi_pereduexp");
        assertEquals(1, edus.length);
        assertEquals(good.getLong("id"), edus[0].getLong("id"));
        assertEquals(personId, edus[0].getLong("person.id"));
        DynamicObject[] certs = StoreRecords.find("hrpi_pereduexpcert");
        assertEquals(1, certs.length);
        // The certificate points to the education record, whose id equals the import row's id.
        assertEquals(good.getLong("id"), certs[0].getLong("pereduexp.id"));
        assertTrue(certs[0].getBoolean("iscurrentversion"));

        // Rolling back removes both the education records and their certificates.
        service.rollbackAll();
        assertEquals(0, StoreRecords.find("hrpi_pereduexp").length + StoreRecords.find("hrpi_pereduexpcert").length);
    }

    @Test
    void rowsWithoutAPersonAreReportedEvenWithAStoredCertificateOrNoNumber() {
        // E500 exists only as a person, with no employee or employment record, plus its own stored
        // education and certificate.
        long other = StoreRecords.save("hrpi_person", "number", "E500");
        long edu = StoreRecords.save("hrpi_pereduexp", "person", other, "admissiondate", date("2010-09-01"), "gradutiondate", date("2014-07-01"));
        StoreRecords.save("hrpi_pereduexpcert", "person", other, "pereduexp", edu, "certtype", certType, "iscurrentversion", true);
        HRPIPereduexpCertInitServiceImpl service = service(new HRPIPereduexpCertInitServiceImpl(), "hrpi_pereduexp");
        DynamicObject stored = eduRow("E500", "2010-09-01");
        DynamicObject noNumber = eduRow(null, "2010-09-01");
        noNumber.set("ishighestdegree", true);

        assertTrue(run(service, batch(Arrays.asList(stored, noNumber), stored, noNumber)));

        // A stored certificate does not help: the row fails at the person lookup, just like a row
        // with no employee number.
        assertEquals("根据工号查找不到对应的自然人信息。\n", message(service, stored));
        assertEquals("根据工号查找不到对应的自然人信息。\n", message(service, noNumber));
    }
}
