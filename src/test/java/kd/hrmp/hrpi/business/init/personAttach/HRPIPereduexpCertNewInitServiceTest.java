/*
 * Checks HRPIPereduexpCertNewInitService on education import rows with certificate entries. Valid
 * rows are saved as hrpi_pereduexp records, each with one hrpi_pereduexpcert per typed entry,
 * tagged with the batch. changeStatus then sets initstatus to "2" on both kinds, and rollbackAll
 * deletes them. Rows breaking the school, school-system, certificate-type, highest-degree or
 * duplicate rules get messages and are not saved. The same service instance can save a second
 * batch.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import static kd.hrmp.hrpi.business.init.InitTestData.BATCH;
import static kd.hrmp.hrpi.business.init.InitTestData.batch;
import static kd.hrmp.hrpi.business.init.InitTestData.date;
import static kd.hrmp.hrpi.business.init.InitTestData.employee;
import static kd.hrmp.hrpi.business.init.InitTestData.formMeta;
import static kd.hrmp.hrpi.business.init.InitTestData.message;
import static kd.hrmp.hrpi.business.init.InitTestData.run;
import static kd.hrmp.hrpi.business.init.InitTestData.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.StoreRecords;

class HRPIPereduexpCertNewInitServiceTest {

    /**
     * Person id of E001, the employee number every eduRow uses.
     */
    private long personId;
    /**
     * Id of an ordinary graduate school, which does not trigger the other-school rule.
     */
    private long school;
    /**
     * Id of an empty certificate type, used for entries that should pass.
     */
    private long certType;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        personId = employee("E001", 1L, null);
        school = StoreRecords.save("hbss_graduateschool", "name", "北京大学");
        certType = StoreRecords.save("hbss_certtype");
        // hrpi_pereduexp inherits the multi-row template, so a person may have several education
        // records.
        formMeta("hrpi_pereduexp", true);
    }

    /** An education import row with one certificate entry per given certificate type (null: no type). */
    static DynamicObject eduRow(Object schoolId, boolean highest, Object... certTypes) {
        DynamicObject row = new HRBaseServiceHelper("hrpi_pereduexpcertinit").generateEmptyDynamicObject();
        row.set("id", ORM.create().genLongId("hrpi_pereduexpcertinit"));
        row.set("empnumber", "E001");
        row.set("admissiondate", date("2010-09-01"));
        row.set("gradutiondate", date("2014-07-01"));
        row.set("graduateschool", schoolId);
        row.set("ishighestdegree", highest);
        for (Object type : certTypes) {
            DynamicObject entry = (DynamicObject) row.getDynamicObjectCollection("entryentity").addNew();
            entry.set("certtype", type);
            // A null type still gets the number "Cnull", so the entry has a certificate value but
            // no type.
            entry.set("number", "C" + type);
        }
        return row;
    }

    @Test
    void validRowsAreSavedWithCertificatesThenStatusChangedAndRolledBack() {
        HRPIPereduexpCertNewInitService service = service(new HRPIPereduexpCertNewInitService(), "hrpi_pereduexp");
        DynamicObject good = eduRow(school, true, certType);
        good.getDynamicObjectCollection("entryentity").addNew();
        // This school's name is the one the first expected message names, and the row has no
        // other-school value, so that rule fails.
        DynamicObject bad = eduRow(StoreRecords.save("hbss_graduateschool", "name", "其他院校"), false, (Object) null);
        // A negative school system fails the non-negative rule.
        bad.set("schoolsystem", new BigDecimal("-1"));

        assertTrue(run(service, batch(Arrays.asList(good, bad), good, bad)));

        assertNull(message(service, good));
        // Three messages in order: school, then school system, then certificate type.
        assertEquals("毕业院校等于其他院校时，其他院校值不能为空。\n学制（年）需要应为非负数字。\n教育证件字段有值时，证件类型必填。\n",
            message(service, bad));
        DynamicObject[] edus = StoreRecords.find("hrpi_pereduexp");
        assertEquals(1, edus.length);
        assertEquals(good.getLong("id"), edus[0].getLong("id"));
        assertEquals(personId, edus[0].getLong("person.id"));
        DynamicObject[] certs = StoreRecords.find("hrpi_pereduexpcert");
        assertEquals(1, certs.length);
        assertEquals(good.getLong("id"), certs[0].getLong("pereduexp.id"));
        assertEquals(certType, certs[0].getLong("certtype.id"));
        // Certificates carry the batch number, like the education records.
        assertEquals(BATCH, certs[0].getString("initbatch"));

        // Moves the saved records of both entities to initstatus "2".
        service.changeStatus();
        assertEquals("2", StoreRecords.load("hrpi_pereduexp", edus[0].getLong("id")).getString("initstatus"));
        assertEquals("2", StoreRecords.load("hrpi_pereduexpcert", certs[0].getLong("id")).getString("initstatus"));
        service.rollbackAll();
        assertEquals(0, StoreRecords.find("hrpi_pereduexp").length);
        assertEquals(0, StoreRecords.find("hrpi_pereduexpcert").length);
    }

    @Test
    void theSameServiceSavesASecondBatchWithCertificates() {
        HRPIPereduexpCertNewInitService service = service(new HRPIPereduexpCertNewInitService(), "hrpi_pereduexp");
        DynamicObject first = eduRow(school, false, certType);
        // The second row uses a new certificate type, so it does not clash with the first row's
        // certificate.
        DynamicObject second = eduRow(school, false, StoreRecords.save("hbss_certtype"));
        // The person is set up front, because businessSave is called below without initData or
        // validation.
        second.set("person", personId);

        assertTrue(run(service, batch(Arrays.asList(first), first)));
        // A second save on the same instance must still write its certificates; two are expected
        // in total.
        assertTrue(service.businessSave(new HashMap<>(), batch(Arrays.asList(second), second)));

        assertEquals(2, StoreRecords.find("hrpi_pereduexpcert").length);
    }

    @Test
    void aRowWithoutASchoolIsValidatedAndSaved() {
        HRPIPereduexpCertNewInitService service = service(new HRPIPereduexpCertNewInitService(), "hrpi_pereduexp");
        // No school and no certificate entries, which passes validation.
        DynamicObject row = eduRow(null, false);

        assertTrue(run(service, batch(Arrays.asList(row), row)));

        assertNull(message(service, row));
        assertEquals(1, StoreRecords.find("hrpi_pereduexp").length);
    }

    @Test
    void storedHighestDegreeAndSameCertificateAreRejected() {
        long edu = StoreRecords.save("hrpi_pereduexp", "person", personId, "admissiondate", date("2010-09-01"),
            "gradutiondate", date("2014-07-01"), "graduateschool", school, "ishighestdegree", true);
        // The stored record has the same dates, school and certificate type as the row, and is
        // marked highest degree.
        StoreRecords.save("hrpi_pereduexpcert", "person", personId, "pereduexp", edu, "certtype", certType, "iscurrentversion", true);
        HRPIPereduexpCertNewInitService service = service(new HRPIPereduexpCertNewInitService(), "hrpi_pereduexp");
        DynamicObject row = eduRow(school, true, certType);

        assertTrue(run(service, batch(Arrays.asList(row), row)));

        // Both the highest-degree rule and the duplicate rule report on the one row.
        assertEquals("该人员下已有最高学历教育经历，请修改。\n该人员已存在相同入学日期、毕业日期、毕业院校及证件类型的数据信息。\n", message(service, row));
        // Only the stored record remains.
        assertEquals(1, StoreRecords.find("hrpi_pereduexp").length);
    }
}
