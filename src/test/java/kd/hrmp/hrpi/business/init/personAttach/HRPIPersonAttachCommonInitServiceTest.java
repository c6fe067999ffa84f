/*
 * Checks the common person-attachment import service and its subclasses. Each row's employee
 * number is resolved to a person, and rows with unknown numbers are reported when they map to a
 * middle-table id and dropped from the data list otherwise. A single-row entity rejects a second
 * record for a person, whether that record is in the batch or stored. Saved rows carry the batch
 * and business status "1" and are copied to every person sharing the natural-person index. The
 * table-driven test gives each subclass one row that breaks its field rule and expects nothing
 * saved.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import static kd.hrmp.hrpi.business.init.InitTestData.BATCH;
import static kd.hrmp.hrpi.business.init.InitTestData.batch;
import static kd.hrmp.hrpi.business.init.InitTestData.date;
import static kd.hrmp.hrpi.business.init.InitTestData.employee;
import static kd.hrmp.hrpi.business.init.InitTestData.formMeta;
import static kd.hrmp.hrpi.business.init.InitTestData.message;
import static kd.hrmp.hrpi.business.init.InitTestData.row;
import static kd.hrmp.hrpi.business.init.InitTestData.run;
import static kd.hrmp.hrpi.business.init.InitTestData.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.StoreRecords;

class HRPIPersonAttachCommonInitServiceTest {

    @BeforeEach
    void reset() {
        EntityStore.reset();
    }

    @Test
    void keptRowsAreSavedAndFailingRowsReportedOrDropped() {
        long personId = employee("E001", 1L, null);
        formMeta("hrpi_perhobby", false);
        HRPIPersonAttachCommonInitService service = service(new HRPIPersonAttachCommonInitService(), "hrpi_perhobby");
        DynamicObject good = row("hrpi_perhobby", "E001", "hobby", "chess");
        DynamicObject unknownMapped = row("hrpi_perhobby", "E404", "hobby", "go");
        DynamicObject unknownUnmapped = row("hrpi_perhobby", "E405", "hobby", "go");
        DynamicObject noNumber = row("hrpi_perhobby", null, "hobby", "go");
        // A second row for E001 in a single-row entity.
        DynamicObject samePerson = row("hrpi_perhobby", "E001", "hobby", "go");
        Map<String, Object> dysMap = batch(Arrays.asList(good, unknownMapped, unknownUnmapped, noNumber, samePerson), good, unknownMapped,
            noNumber, samePerson);

        assertTrue(run(service, dysMap));

        assertNull(message(service, good));
        assertEquals("该员工不存在。\n", message(service, unknownMapped));
        assertEquals("该员工不存在。\n", message(service, noNumber));
        // Within the batch the first row for a person wins and the later one is rejected.
        assertEquals("人员“特长爱好“数据已存在。\n", message(service, samePerson));
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // A failed row that has a middle-table id stays in the data list so its message can be
        // returned.
        assertTrue(data.contains(unknownMapped));
        // A failed row with no middle-table id is taken out of the data list, since no message can
        // be linked to it.
        assertFalse(data.contains(unknownUnmapped));
        DynamicObject[] saved = StoreRecords.find("hrpi_perhobby");
        assertEquals(1, saved.length);
        assertEquals(good.getLong("id"), saved[0].getLong("id"));
        assertEquals(personId, saved[0].getLong("person.id"));
        assertEquals("chess", saved[0].getString("hobby"));
        assertEquals(BATCH, saved[0].getString("initbatch"));
        // Saved rows get business status "1" along with the batch number.
        assertEquals("1", saved[0].getString("businessstatus"));

        // A new service instance, so the in-batch check is empty; the rejection now comes from the
        // stored record.
        HRPIPersonAttachCommonInitService second = service(new HRPIPersonAttachCommonInitService(), "hrpi_perhobby");
        DynamicObject again = row("hrpi_perhobby", "E001", "hobby", "go");
        assertTrue(run(second, batch(Arrays.asList(again), again)));
        assertEquals("人员“特长爱好“数据已存在。\n", message(second, again));
        assertEquals(1, StoreRecords.find("hrpi_perhobby").length);
    }

    @Test
    void rowIsCopiedToTheOtherPersonsOfTheSameNaturalPerson() {
        long personId = employee("E001", 7L, null);
        // A second person with the same natural-person index 7 as E001; E009 has index 8 and must
        // not receive a copy.
        long otherPersonId = StoreRecords.save("hrpi_person", "number", "E001-2", "personindexid", 7L);
        StoreRecords.save("hrpi_person", "number", "E009", "personindexid", 8L);
        formMeta("hrpi_perhobby", false);
        HRPIPersonAttachCommonInitService service = service(new HRPIPersonAttachCommonInitService(), "hrpi_perhobby");
        DynamicObject good = row("hrpi_perhobby", "E001", "hobby", "chess");

        assertTrue(run(service, batch(Arrays.asList(good), good)));

        Set<Long> persons = Arrays.stream(StoreRecords.find("hrpi_perhobby")).map(dy -> dy.getLong("person.id")).collect(Collectors.toSet());
        // The row is saved once for each person with index 7, and E009 is left out.
        assertEquals(Set.of(personId, otherPersonId), persons);
    }

    @Test
    void storedRecordBlocksSingleRowEntityOnly() {
        long personId = employee("E001", 1L, null);
        StoreRecords.save("hrpi_perhobby", "person", personId, "hobby", "old", "iscurrentversion", true, "datastatus", "1");
        StoreRecords.save("hrpi_preworkexp", "person", personId, "iscurrentversion", true, "datastatus", "1");
        formMeta("hrpi_perhobby", false);
        // hrpi_preworkexp is multi-row, so a stored record does not block a new one.
        formMeta("hrpi_preworkexp", true);
        HRPIPersonAttachCommonInitService single = service(new HRPIPersonAttachCommonInitService(), "hrpi_perhobby");
        DynamicObject hobby = row("hrpi_perhobby", "E001", "hobby", "chess");
        HRPIPersonAttachCommonInitService multi = service(new HRPIPersonAttachCommonInitService(), "hrpi_preworkexp");
        DynamicObject work = row("hrpi_preworkexp", "E001");

        assertTrue(run(single, batch(Arrays.asList(hobby), hobby)));
        assertTrue(run(multi, batch(Arrays.asList(work), work)));

        assertEquals("人员“特长爱好“数据已存在。\n", message(single, hobby));
        assertEquals(1, StoreRecords.find("hrpi_perhobby").length);
        assertNull(message(multi, work));
        // The stored work record plus the new one.
        assertEquals(2, StoreRecords.find("hrpi_preworkexp").length);
    }

    @Test
    void eachFieldRuleRejectsItsBadRow() {
        employee("E001", 1L, null);
        // Each case gives the service, the entity, the expected message and the field pairs of its
        // bad row. For hrpi_empproexp equal start and end dates are rejected, while the
        // hrpi_preworkexp and hrpi_rsmpatiny cases put the start one day after the end.
        Object[][] cases = {
            {new HRPIEmpproexpInitService(), "hrpi_empproexp", "开始日期应早于结束日期。",
                new Object[] {"startdate", date("2021-01-01"), "enddate", date("2021-01-01")}},
            {new HRPIEmptrainFileInitService(), "hrpi_emptrainfile", "培训费用应为非负数字。", new Object[] {"cost", new BigDecimal("-1")}},
            {new HRPIFertilityInfoInitService(), "hrpi_fertilityinfo", "本次生育胎儿数应为非负整数。", new Object[] {"childrennumber", -1L}},
            {new HRPIPerHobbyInitService(), "hrpi_perhobby", "特长爱好至少填写一个。", new Object[0]},
            {new HRPIPreworkexpInitService(), "hrpi_preworkexp", "开始日期应早于等于结束日期。",
                new Object[] {"startdate", date("2021-01-02"), "enddate", date("2021-01-01")}},
            {new HRPIRsmPatinyInitService(), "hrpi_rsmpatiny", "专利期限开始日期应早于或等于专利期限结束日期。",
                new Object[] {"ptstartdate", date("2021-01-02"), "ptendingdate", date("2021-01-01")}},
        };
        for (Object[] rule : cases) {
            String entity = (String) rule[1];
            // Every entity in the table is registered as single-row before its service runs.
            formMeta(entity, false);
            HRPIPersonAttachCommonInitService service = service((HRPIPersonAttachCommonInitService) rule[0], entity);
            DynamicObject bad = row(entity, "E001", (Object[]) rule[3]);

            assertTrue(run(service, batch(Arrays.asList(bad), bad)));

            // The entity name is the assertion message, so a failure names the case that broke.
            assertEquals(rule[2] + "\n", message(service, bad), entity);
            // The failed row is not saved and no other record exists for the entity.
            assertEquals(0, StoreRecords.find(entity).length, entity);
        }
    }
}
