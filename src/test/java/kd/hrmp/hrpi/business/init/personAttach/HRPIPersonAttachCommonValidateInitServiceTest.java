/*
 * Checks that validating a person-attachment batch only records per-row messages and that saving
 * is a separate step. The test seeds employee E001 and the form metadata for hrpi_perhobby, and
 * builds the service through the shared test helpers. It then validates two rows: one for E001 and
 * one for E404, which has no seeded employee. The row with the unknown person gets the messages,
 * the other row gets none, and a record reaches the store only after businessSave.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import static kd.hrmp.hrpi.business.init.InitTestData.batch;
import static kd.hrmp.hrpi.business.init.InitTestData.employee;
import static kd.hrmp.hrpi.business.init.InitTestData.formMeta;
import static kd.hrmp.hrpi.business.init.InitTestData.message;
import static kd.hrmp.hrpi.business.init.InitTestData.row;
import static kd.hrmp.hrpi.business.init.InitTestData.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.StoreRecords;

class HRPIPersonAttachCommonValidateInitServiceTest {

    @BeforeEach
    void reset() {
        // EntityStore is static and shared by all tests, so clearing it before each test makes the
        // record counts asserted below start from zero.
        EntityStore.reset();
    }

    @Test
    void saveOperationMessagesLandOnTheRowsWithoutSaving() {
        employee("E001", 1L, null);
        formMeta("hrpi_perhobby", false);
        HRPIPersonAttachCommonValidateInitService service = service(new HRPIPersonAttachCommonValidateInitService(), "hrpi_perhobby");
        DynamicObject good = row("hrpi_perhobby", "E001", "hobby", "chess");
        DynamicObject noPerson = row("hrpi_perhobby", "E404", "hobby", "go");
        Map<String, Object> dysMap = batch(Arrays.asList(good, noPerson), good, noPerson);

        // initData gets the same "data" list that businessValidate later reads out of dysMap, and
        // it runs first.
        service.initData((List<DynamicObject>) dysMap.get("data"));
        service.businessValidate(new HashMap<>(), dysMap);

        assertNull(message(service, good));
        // Both errors land on the one row, each ending in a newline, in the order the validation
        // adds them.
        assertEquals("该员工不存在。\n请填写“人员”。\n", message(service, noPerson));
        // Validation alone writes nothing to the store.
        assertEquals(0, StoreRecords.find("hrpi_perhobby").length);
        assertTrue(service.businessSave(new HashMap<>(), dysMap));
        // Only one record exists after saving both rows, so the row that carries messages is left
        // out of the save.
        assertEquals(1, StoreRecords.find("hrpi_perhobby").length);
    }
}
