/*
 * Tests the personal bank card service: adding, checking, versioned modifying and deleting cards
 * supplied as field maps. setUp resets the store and saves a person, an enabled bank, a disabled
 * bank and an enabled card purpose. row builds the input map taken by add and modify, storedCard
 * writes a current-version card directly, and errors turns the OperationResult under "data" into a
 * map from row id to message. The *Result methods answer with a map holding "success" and "data",
 * while the plain methods return only a boolean.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static kd.hrmp.hrpi.business.StoreRecords.find;
import static kd.hrmp.hrpi.business.StoreRecords.load;
import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.stub.EntityStore;
import kd.hrmp.hrpi.business.domian.service.IPerBankCardService;

class PerBankCardServiceImplTest {

    private static final String CARD = "hrpi_perbankcard";

    /**
     * A singleton shared across tests. Its data lives in EntityStore, which setUp resets.
     */
    private final IPerBankCardService service = PerBankCardServiceImpl.getInstance();
    private long person;
    private long bank;
    /**
     * Saved with enable "0", so rows that name it fail the bank check.
     */
    private long closedBank;
    private long purpose;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        person = save("hrpi_person", "number", "P001", "name", "张三");
        bank = save("bd_bebank", "status", "C", "enable", "1");
        closedBank = save("bd_bebank", "status", "C", "enable", "0");
        purpose = save("hbss_bankpurpose", "status", "C", "enable", "1");
    }

    /**
     * Sets id and boid to the same value. For new rows it is null, and the assertions below read
     * row.get("id") after the call, so the service writes the assigned id back into the map.
     */
    private Map<String, Object> row(Long id, long bankId, String cardNumber) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("boid", id);
        row.put("username", "张三");
        row.put("bankdeposit.id", bankId);
        // A mutable list holding the one purpose id. It ends up as the multi-select cardpurpose
        // collection, read back through fbasedataid.id.
        row.put("cardpurpose.id", new ArrayList<>(Collections.singletonList(purpose)));
        row.put("bankcardnum", cardNumber);
        row.put("person.id", person);
        return row;
    }

    private long storedCard(String cardNumber, boolean deleted) {
        // The id is reserved before saving so that boid can equal it in the same save.
        long id = EntityStore.nextId();
        save(CARD, "id", id, "boid", id, "bankcardnum", cardNumber, "bankdeposit", bank, "person", person,
                "iscurrentversion", true, "isdelete", deleted);
        return id;
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key. A row that gets two errors
     * therefore fails the test here.
     */
    private static Map<Object, String> errors(Map<String, Object> result) {
        return ((OperationResult) result.get("data")).getValidateResult().getAllErrorInfo().stream()
                .collect(Collectors.toMap(OperateErrorInfo::getPkValue, OperateErrorInfo::getMessage));
    }

    @Test
    void addPerBankCardResultSavesCheckedRowsWithAttachmentsAndReportsTheRest() {
        Map<String, Object> good = row(null, bank, "6222001");
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", "card.png");
        // This preview url carries a query parameter after path that the copy below lacks. The
        // test expects both to be reduced to the decoded path value.
        attachment.put("url", "https://host/ierp/tempfile/download.do?configKey=redis.serversConfig&id=tempfile-1");
        attachment.put("previewurl", "https://host/ierp/preview.do?path=%2Fhrpi%2Fcard.png&kdedcba=1");
        Map<String, Object> unmarked = new HashMap<>(attachment);
        unmarked.put("name", "scan.png");
        unmarked.put("previewurl", "https://host/ierp/preview.do?path=%2Fhrpi%2Fscan.png");
        good.put("attachment", new ArrayList<>(Arrays.asList(attachment, unmarked)));
        Map<String, Object> noNumber = row(null, bank, null);
        Map<String, Object> closed = row(null, closedBank, "6222003");
        Map<String, Object> param = new HashMap<>();
        param.put("dataList", Arrays.asList(good, noNumber, closed));
        // ischeck turns on the row checks that reject noNumber and closed.
        param.put("ischeck", true);

        Map<String, Object> result = service.addPerBankCardResult(param);

        // The call still succeeds while two rows fail. Their failures show only in the validate
        // result, keyed by the ids written into their maps.
        assertEquals(true, result.get("success"));
        Map<Object, String> errors = errors(result);
        assertEquals("请填写“银行卡号”。", errors.get(noNumber.get("id")));
        assertEquals("开户银行“" + closedBank + "”不存在或不可用。", errors.get(closed.get("id")));
        DynamicObject[] saved = find(CARD);
        assertEquals(1, saved.length);
        DynamicObject card = load(CARD, saved[0].getLong("id"));
        assertEquals(good.get("id"), card.getLong("id"));
        assertEquals("6222001", card.getString("bankcardnum"));
        assertEquals(bank, card.getLong("bankdeposit.id"));
        assertEquals(purpose, card.getDynamicObjectCollection("cardpurpose").get(0).getLong("fbasedataid.id"));
        assertEquals("2", card.getString("initstatus"));
        Map<String, Object> kept = AttachmentServiceHelper.getAttachments(CARD, card.getLong("id")).get("attachmentpanel").get(0);
        // The kept attachment's url is rebuilt under the entity name and the new card id.
        assertEquals("/hrpi/" + CARD + "/" + card.getLong("id") + "/card.png", kept.get("url"));
        assertEquals("/hrpi/card.png", kept.get("previewurl"));
        assertEquals("/hrpi/scan.png", AttachmentServiceHelper.getAttachments(CARD, card.getLong("id")).get("attachmentpanel").get(1).get("previewurl"));
        // A null parameter map yields success false.
        assertEquals(false, service.addPerBankCardResult(null).get("success"));
    }

    @Test
    void addPerBankCardAndNoPerAnswerWhetherTheSaveOperationPassed() {
        assertTrue(service.addPerBankCard(Collections.singletonList(row(null, bank, "6222001"))));
        Map<String, Object> noPerson = row(null, bank, "6222002");
        noPerson.remove("person.id");
        // With person.id removed this call returns false, and the count below shows only the first
        // card was stored.
        assertFalse(service.addPerBankCardNoPer(Collections.singletonList(noPerson)));
        assertEquals(1, find(CARD).length);
    }

    @Test
    void modifyPerBankCardSavesANewCurrentVersionThatKeepsTheAttachments() {
        assertTrue(service.addPerBankCard(Collections.singletonList(row(null, bank, "6222001"))));
        long cardId = find(CARD)[0].getLong("id");
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", "old-0");
        attachment.put("name", "old.png");
        // The attachment is put on the original card id, so the check on the new version proves it
        // was copied.
        AttachmentServiceHelper.upload(CARD, cardId, "attachmentpanel", Collections.singletonList(attachment));

        // Same id and boid as the stored card, with a new number.
        assertTrue(service.modifyPerBankCard(Collections.singletonList(row(cardId, bank, "6222999"))));

        // Exactly one current version exists for the business id. It has a fresh id and the new
        // number, while the original row keeps the old number and loses the current flag.
        DynamicObject[] current = find(CARD, new QFilter("boid", "=", cardId), new QFilter("iscurrentversion", "=", "1"));
        assertEquals(1, current.length);
        long versionId = current[0].getLong("id");
        assertNotEquals(cardId, versionId);
        assertEquals("6222999", current[0].getString("bankcardnum"));
        DynamicObject earlier = load(CARD, cardId);
        assertFalse(earlier.getBoolean("iscurrentversion"));
        assertEquals("6222001", earlier.getString("bankcardnum"));
        assertEquals("old.png", AttachmentServiceHelper.getAttachments(CARD, versionId).get("attachmentpanel").get(0).get("name"));
    }

    @Test
    void modifyReportsUnknownDeletedAndIncompleteRowsAndChangesNothing() {
        // 42 is never stored, deletedId is stored with isdelete true, and cardId is valid but gets
        // a row with no number.
        long cardId = storedCard("6222001", false);
        long deletedId = storedCard("6222002", true);
        Map<String, Object> param = new HashMap<>();
        param.put("dataList", Arrays.asList(row(42L, bank, "1"), row(deletedId, bank, "2"), row(cardId, bank, null)));

        // Each of the three rows fails for a different reason, and each is keyed by its own id.
        Map<Object, String> errors = errors(service.modifyPerBankCardResult(param));

        assertEquals("“42”不存在或已删除。", errors.get(42L));
        assertEquals("“" + deletedId + "”不存在或已删除。", errors.get(deletedId));
        assertEquals("请填写“银行卡号”。", errors.get(cardId));
        // Nothing is written: still two rows, and the original number is unchanged.
        assertEquals(2, find(CARD).length);
        assertEquals("6222001", load(CARD, cardId).getString("bankcardnum"));
        assertFalse(service.modifyPerBankCard(Collections.singletonList(row(42L, bank, "1"))));
    }

    @Test
    void deletePerBankCardRemovesTheGivenCards() {
        long first = storedCard("6222001", false);
        long second = storedCard("6222002", false);
        // Only "id" is given for each card to delete.
        Map<String, Object> key = new HashMap<>();
        key.put("id", first);

        assertTrue(service.deletePerBankCard(true, Collections.singletonList(key)));

        // Only the named card is gone.
        assertNull(load(CARD, first));
        assertNotNull(load(CARD, second));
    }
}
