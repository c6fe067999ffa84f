/*
 * Tests the generic person-data service's batch save, validate, revise, delete and discard. Each
 * test resets EntityStore and the published producer messages, builds input with GenericTestData,
 * calls one service method, and checks the returned map ("success", "message", "errorMsg"), the
 * stored rows and any published message. errorMsg reads the per-entity map from record id to
 * message. params Base64-decodes and Java-deserializes a message's "params" into a map to check
 * the ids it carries.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic;

import static kd.hrmp.hrpi.business.StoreRecords.load;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.coll;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.date;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.newDy;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.param;
import static kd.hrmp.hrpi.business.domian.service.impl.generic.GenericTestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.common.IHRPIActionConstants;

class PersonGenericServiceImplTest {

    private static final String PREWORKEXP = "hrpi_preworkexp";
    private final IPersonGenericService service = PersonGenericServiceImpl.getInstance();

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        // Messages outlive EntityStore.reset, so they are cleared here. Tests read index 0 or
        // assert the list is empty.
        HRProducerServiceHelper.getPublishedMessages().clear();
    }

    @Test
    void saveBatchStoresTheRowsAndPublishesTheirIds() throws Exception {
        DynamicObject exp = newDy(PREWORKEXP, "startdate", date(2010, 1, 1), "enddate", date(2012, 1, 1));
        Map<String, Object> result = service.saveBatch(param(coll(exp)));

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(date(2012, 1, 1), load(PREWORKEXP, exp.getLong("id")).getDate("enddate"));
        Map<String, Object> message = HRProducerServiceHelper.getPublishedMessages().get(0);
        assertEquals(IHRPIActionConstants.ADD_UPDATE, message.get("actionId"));
        // The message data maps the entity number to the list of saved ids.
        assertEquals(Collections.singletonMap(PREWORKEXP, Collections.singletonList(exp.getLong("id"))), params(message).get("data"));
    }

    @Test
    void validateReportsTheDateErrorOfTheRecordAndStoresNothing() {
        // Start after end makes this row invalid. The good row has no end date and passes.
        DynamicObject bad = newDy(PREWORKEXP, "startdate", date(2015, 1, 1), "enddate", date(2012, 1, 1));
        DynamicObject good = newDy(PREWORKEXP, "startdate", date(2010, 1, 1));
        Map<String, Object> result = service.validate(param(coll(bad, good)));

        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Long, String> errors = errorMsg(result).get(PREWORKEXP);
        assertEquals("开始日期必须早于结束日期。", errors.get(bad.getLong("id")));
        // Only the bad row is reported. validate stores nothing and publishes no message.
        assertEquals(1, errors.size());
        assertNull(load(PREWORKEXP, good.getLong("id")));
        assertTrue(HRProducerServiceHelper.getPublishedMessages().isEmpty());
    }

    @Test
    void aFailedRowStopsTheBatchUnlessNotAllMustSucceed() {
        DynamicObject bad = newDy(PREWORKEXP, "startdate", date(2015, 1, 1), "enddate", date(2012, 1, 1));
        DynamicObject good = newDy(PREWORKEXP, "startdate", date(2010, 1, 1));
        // By default one failing row stops the batch, so the valid row is not stored either.
        assertEquals(Boolean.FALSE, service.saveBatch(param(coll(bad, good))).get("success"));
        assertNull(load(PREWORKEXP, good.getLong("id")));

        Map<String, Object> paramMap = param(coll(bad, good));
        paramMap.put("mustAllSuccess", false);
        // With mustAllSuccess false the valid row is saved and the bad one is not, but success is
        // still false.
        assertEquals(Boolean.FALSE, service.saveBatch(paramMap).get("success"));
        assertNotNull(load(PREWORKEXP, good.getLong("id")));
        assertNull(load(PREWORKEXP, bad.getLong("id")));
    }

    @Test
    void reviseVersionBatchUpdatesTheStoredRowWithoutMessage() {
        DynamicObject exp = store(PREWORKEXP, "startdate", date(2010, 1, 1));
        // The stored object itself is changed and passed back, so the revise updates the existing
        // id.
        exp.set("enddate", date(2011, 6, 30));
        assertEquals(Boolean.TRUE, service.reviseVersionBatch(param(coll(exp))).get("success"));

        assertEquals(date(2011, 6, 30), load(PREWORKEXP, exp.getLong("id")).getDate("enddate"));
        assertTrue(HRProducerServiceHelper.getPublishedMessages().isEmpty());
    }

    @Test
    void deleteBatchRemovesEveryVersionOfTheBusinessIdsAndPublishesThem() throws Exception {
        DynamicObject first = store("hrpi_employee", "empnumber", "E1");
        // boid ties this version to first, so deleting by first's id also removes it. The row
        // "other" has a different business id and stays.
        DynamicObject version = store("hrpi_employee", "empnumber", "E1", "boid", first.getLong("id"));
        DynamicObject other = store("hrpi_employee", "empnumber", "E2");
        List<Long> boIds = new ArrayList<>(Collections.singletonList(first.getLong("id")));
        Map<String, Object> result = service.deleteBatch(dataOf("hrpi_employee", boIds));

        assertEquals(Boolean.TRUE, result.get("success"));
        assertNull(load("hrpi_employee", first.getLong("id")));
        assertNull(load("hrpi_employee", version.getLong("id")));
        assertNotNull(load("hrpi_employee", other.getLong("id")));
        Map<String, Object> message = HRProducerServiceHelper.getPublishedMessages().get(0);
        assertEquals(IHRPIActionConstants.DELETE, message.get("actionId"));
        // The DELETE message carries the same business id list that was passed in.
        assertEquals(Collections.singletonMap("hrpi_employee", boIds), params(message).get("data"));
    }

    @Test
    void discardBatchMarksTheRowsDiscardedOrReportsAnEntityWithoutDataStatus() {
        DynamicObject posorg = store("hrpi_empposorgrel", "datastatus", "1");
        assertEquals(Boolean.TRUE, service.discardBatch(dataOf("hrpi_empposorgrel", Arrays.asList(posorg.getLong("id")))).get("success"));
        // A discarded row gets datastatus "-1".
        assertEquals("-1", load("hrpi_empposorgrel", posorg.getLong("id")).getString("datastatus"));

        // This entity has no datastatus, so the discard is reported under the entity with this
        // record's id, and no message is published.
        DynamicObject perserlen = store("hrpi_perserlen", "joinworktime", date(2010, 1, 1));
        Map<String, Object> result = service.discardBatch(dataOf("hrpi_perserlen", Arrays.asList(perserlen.getLong("id"))));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(errorMsg(result).get("hrpi_perserlen").containsKey(perserlen.getLong("id")));
        assertTrue(HRProducerServiceHelper.getPublishedMessages().isEmpty());
    }

    @Test
    void emptyDataAndARepeatedEntityGiveExceptionMaps() {
        Map<String, Object> empty = new HashMap<>();
        empty.put("data", new ArrayList<>());
        Map<String, Object> result = service.saveBatch(empty);
        assertEquals(Boolean.FALSE, result.get("success"));
        // An empty data list returns a message instead of throwing.
        assertEquals("待操作的数据集不能为空。", result.get("message"));

        DynamicObject exp1 = newDy(PREWORKEXP, "startdate", date(2010, 1, 1));
        DynamicObject exp2 = newDy(PREWORKEXP, "startdate", date(2011, 1, 1));
        // The same entity in two collections is refused as a whole, and nothing of it is stored.
        result = service.saveBatch(param(coll(exp1), coll(exp2)));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("实体“hrpi_preworkexp;” 的数据存在多个不同的数据集，请先将数据进行合并处理。", result.get("message"));
        assertTrue(EntityStore.query(PREWORKEXP, new QFilter[0], null, 0).isEmpty());
    }

    /**
     * Builds {"data": [{"entityNumber", "boIdList"}]}, the input shape that deleteBatch and
     * discardBatch take.
     */
    private static Map<String, Object> dataOf(String entityNumber, List<Long> boIds) {
        Map<String, Object> item = new HashMap<>();
        item.put("entityNumber", entityNumber);
        item.put("boIdList", boIds);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("data", Collections.singletonList(item));
        return paramMap;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<Long, String>> errorMsg(Map<String, Object> result) {
        // An unchecked cast. It returns null when the result has no "errorMsg".
        return (Map<String, Map<Long, String>>) result.get("errorMsg");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> params(Map<String, Object> message) throws Exception {
        // Expects "params" to be a Base64 string of a Java-serialized Map. Anything else fails
        // with a decoding or cast error, and try-with-resources closes the stream.
        byte[] bytes = Base64.getDecoder().decode((String) message.get("params"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Map<String, Object>) in.readObject();
        }
    }
}
