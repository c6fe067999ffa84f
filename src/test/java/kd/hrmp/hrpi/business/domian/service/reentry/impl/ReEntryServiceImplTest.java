/*
 * Tests the ReEntryServiceImpl queries that load a person's rows by employee or by person ids, and
 * the method that saves re-entry number requests into hrpi_reentryrelate_init. The queries resolve
 * the employee to its person and keep only current rows with businessstatus "1". For entities with
 * a datastatus field, rows with datastatus "0" are also left out. The save keeps the valid
 * requests and reports the invalid ones under the entity name.
 */
package kd.hrmp.hrpi.business.domian.service.reentry.impl;

import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.date;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ReEntryServiceImplTest {

    private final ReEntryServiceImpl service = new ReEntryServiceImpl();

    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    @Test
    void queryPersonDataByEmployeeIdLoadsThePersonsCurrentValidRows() {
        DynamicObject person = store("hrpi_person", "number", "P1");
        DynamicObject employee = store("hrpi_employee", "person", person.getLong("id"));
        // Of the four relation rows, only this one belongs to the person and is both current and
        // in businessstatus "1". The others are non-current, in status "0", or belong to another
        // person.
        DynamicObject current = store("hrpi_empentrel", "person", person.getLong("id"), "iscurrentversion", true, "businessstatus", "1");
        store("hrpi_empentrel", "person", person.getLong("id"), "iscurrentversion", false, "businessstatus", "1");
        store("hrpi_empentrel", "person", person.getLong("id"), "iscurrentversion", true, "businessstatus", "0");
        store("hrpi_empentrel", "person", store("hrpi_person").getLong("id"), "iscurrentversion", true, "businessstatus", "1");

        Map<String, List<DynamicObject>> result = service.queryPersonDataByEmployeeId(employee.getLong("id"),
                Arrays.asList("hrpi_empentrel", "hrpi_person"));

        assertEquals(1, result.get("hrpi_empentrel").size());
        assertEquals(current.getLong("id"), result.get("hrpi_empentrel").get(0).getLong("id"));
        // hrpi_person is answered with the person row itself rather than with rows that refer to a
        // person.
        assertEquals("P1", result.get("hrpi_person").get(0).getString("number"));
    }

    @Test
    void queryPersonDataByEmployeeIdRejectsEmptyParamsAndAnEmployeeWithoutPerson() {
        // A null employee id, an empty entity list and an employee with no person each throw
        // KDException. The last one carries the message checked below.
        assertThrows(KDException.class, () -> service.queryPersonDataByEmployeeId(null, Collections.singletonList("hrpi_person")));
        assertThrows(KDException.class, () -> service.queryPersonDataByEmployeeId(5L, Collections.emptyList()));
        long noPerson = store("hrpi_employee").getLong("id");
        KDException e = assertThrows(KDException.class, () -> service.queryPersonDataByEmployeeId(noPerson, Collections.singletonList("hrpi_person")));
        assertEquals("personId is error", e.getMessage());
    }

    @Test
    void listEntityDataByPersonIdsGroupsRowsByPerson() {
        long p1 = store("hrpi_person").getLong("id");
        long p2 = store("hrpi_person").getLong("id");
        for (long personId : new long[]{p1, p1, p2}) {
            // Two rows go to p1 and one to p2, all with datastatus "1".
            store("hrpi_empentrel", "person", personId, "iscurrentversion", true, "businessstatus", "1", "datastatus", "1");
        }
        // This row has datastatus "0" and must not be counted for p2.
        store("hrpi_empentrel", "person", p2, "iscurrentversion", true, "businessstatus", "1", "datastatus", "0");

        Map<Long, List<DynamicObject>> result = service.listEntityDataByPersonIds(Arrays.asList(p1, p2), "hrpi_empentrel");

        assertEquals(2, result.get(p1).size());
        assertEquals(1, result.get(p2).size());
        // hrpi_person grouped by its own id gives one row per person.
        assertEquals(1, service.listEntityDataByPersonIds(Arrays.asList(p1), "hrpi_person").get(p1).size());
        // For an entity outside the supported set the method returns null, not an empty map.
        assertNull(service.listEntityDataByPersonIds(Arrays.asList(p1), "hbss_actiontype"));
    }

    @Test
    void updateReEntryEmpNumberRelateStoresTheValidRowsThroughTheStandardSave() {
        Map<String, Object> request = new HashMap<>();
        request.put("empnumber", "E2");
        request.put("oldempnumber", "E1");
        request.put("startdate", date(2024, 3, 1));
        // A request without empnumber fails validation with the required-field message.
        Map<String, Object> noNumber = new HashMap<>();
        noNumber.put("oldempnumber", "E0");

        Map<String, Object> result = service.updateReEntryEmpNumberRelate(Arrays.asList(request, noNumber));

        // success is false because one request failed, yet the valid row is still stored.
        assertEquals(Boolean.FALSE, result.get("success"));
        // The errors sit under errorMsg, keyed by the entity name and then per row.
        Map<?, ?> errors = (Map<?, ?>) ((Map<?, ?>) result.get("errorMsg")).get("hrpi_reentryrelate_init");
        assertEquals(Collections.singletonList("请填写“工号”。"), Arrays.asList(errors.values().toArray()));
        DynamicObject[] stored = new HRBaseServiceHelper("hrpi_reentryrelate_init").loadDynamicObjectArray(new QFilter[0]);
        assertEquals(1, stored.length);
        assertEquals("E1", stored[0].getString("oldempnumber"));
        assertEquals(date(2024, 3, 1), stored[0].getDate("startdate"));
        // Null input gives null.
        assertNull(service.updateReEntryEmpNumberRelate(null));
    }
}
