/*
 * Exercises `BlackListServiceImpl` through add, system-person add, edit, delete and lookup calls.
 * It checks reply codes and messages together with the stored hrpi_blacklist and hrpi_blacklistlog
 * records. setUp stores the base data that the row helpers refer to by name, because the service
 * resolves those names to records. Failing rows are reported per key in the reply data,
 * whole-batch rejections come back as code "302", and a failed save leaves nothing stored.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static kd.hrmp.hrpi.business.StoreRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BlackListServiceImplTest {

    /**
     * A card number that passes the service's card format check, used for rows, card lookups and
     * criteria.
     */
    private static final String ID_CARD = "11010519491231002X";

    private final BlackListServiceImpl service = new BlackListServiceImpl();
    private long idCardType;

    @BeforeEach
    void setUp() {
        // The names saved below must match the values in row(), since the service looks those
        // references up by name.
        EntityStore.reset();
        save("hbss_sex", "name", "男");
        save("hrpi_toblacklistreason", "name", "违纪");
        save("haos_adminorghr", "name", "总部", "iscurrentversion", Boolean.TRUE);
        save("hrpi_blacklistrmreason", "name", "误加");
        // The credential type id is kept because card lookups, edit rows and criteria pass it as
        // an id, not a name.
        idCardType = save("hbss_credentialstype", "name", "身份证", "number", "1010_S");
    }

    @Test
    void lookupsFindStoredRecordsByPidCardAndContact() {
        long id = addOne(row("张三", "13800000001"));

        List<Map<String, Object>> byPhone = service.queryBlackListByContactNum("张三", "phone", "13800000001");
        assertEquals(1, byPhone.size());
        // Query results return referenced base data as names, not ids.
        assertEquals("男", byPhone.get(0).get("gender"));
        assertEquals("违纪", byPhone.get(0).get("toreason"));
        assertEquals("总部", byPhone.get(0).get("adminororg"));
        // An empty name does not block a match by card type and number.
        assertEquals(ID_CARD, service.queryBlackListByCardInfo("", idCardType, ID_CARD).get(0).get("cardnumber"));
        // A different name with the same phone finds nothing, so the contact lookup matches on
        // name and contact together.
        assertTrue(service.queryBlackListByContactNum("李四", "phone", "13800000001").isEmpty());
        assertEquals(id, service.queryBlackListByPid(id, "id").get(0).get("id"));
        // An id with no record gives an empty list rather than null.
        assertTrue(service.queryBlackListByPid(0L, "id").isEmpty());
    }

    @Test
    void queryByFieldsFindsRecordsByContactAndEachCardOnce() {
        addOne(row("张三", "13800000001"));
        Map<String, Object> card = new HashMap<>();
        card.put("cardtype", idCardType);
        card.put("cardnumber", ID_CARD);
        Map<String, Object> param = new HashMap<>();
        param.put("name", "张三");
        param.put("phone", "13800000001");
        param.put("email", "");
        param.put("cardParam", Collections.singletonList(card));

        // The record matches by phone and by card, yet it appears only once. The empty email adds
        // no condition.
        List<Map<String, Object>> found = service.queryBlackListByFields(param);
        assertEquals(1, found.size());
        assertEquals("13800000001", found.get(0).get("phone"));
        param.put("name", "李四");
        assertTrue(service.queryBlackListByFields(param).isEmpty());
        // A cardParam value that is not a list makes the call throw instead of returning a reply.
        param.put("cardParam", "not a list");
        assertThrows(KDBizException.class, () -> service.queryBlackListByFields(param));
    }

    @Test
    void newBlackListSavesResolvedRecordAndLogsIt() {
        long quitReason = save("htm_quitreason", "name", "个人原因");
        long quitType = save("htm_quittypenew", "name", "主动离职");
        Map<String, Object> row = row("张三", "13800000001");
        row.put("quitreason", "个人原因");
        row.put("quittype", "主动离职");
        // Quit reason and quit type are given by name and resolved to record ids when saving.
        Map<String, Object> reply = service.newBlackList(Collections.singletonList(row));

        assertEquals("300", reply.get("code"));
        // Reply data is keyed by name and phone joined with an underscore, and maps each row to
        // its outcome.
        assertEquals(Collections.singletonMap("张三_13800000001", "success"), reply.get("data"));
        DynamicObject record = new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(new QFilter[0])[0];
        assertEquals("男", record.getString("gender.name"));
        assertEquals("1", record.getString("businessstatus"));
        // The record number is generated by the service, since the row carries none.
        assertFalse(record.getString("number").isEmpty());
        assertEquals(idCardType, record.getDynamicObjectCollection("entryentity").get(0).getLong("cardtype.id"));
        assertEquals(Long.valueOf(quitReason), record.get("quitreasonid"));
        assertEquals(Long.valueOf(quitType), record.get("quittypeid"));
        // Adding writes one log with operatetype "1", linked to the new record.
        DynamicObject[] logs = logs("1");
        assertEquals(1, logs.length);
        assertEquals(record.getLong("id"), logs[0].getLong("blacklist.id"));
    }

    @Test
    void newBlackListForSysPersonAddsDepartedEmployeesFromQuitData() {
        long person = save("hrpi_person", "name", "王五");
        long quitReason = save("htm_quitreason", "name", "个人原因");
        long employee = save("hrpi_employee", "empnumber", "E001", "person", person);
        long working = save("hrpi_employee", "empnumber", "E002", "person", person);
        // Only this employee has a labour-relation row with period 1020 and an end date. The
        // second employee has none, so it fails with a lookup message.
        save("hrpi_empentrel", "employee", employee, "labrelstatusprd", 1020L, "enddate", new Date(), "quitreason", quitReason,
                "iscurrentversion", Boolean.TRUE);
        // Phone and main card number are filled in from the person's contact and credential
        // records, not from the input row.
        save("hrpi_percontact", "person", person, "phone", "13900000009", "iscurrentversion", Boolean.TRUE);
        save("hrpi_percre", "person", person, "credentialstype", idCardType, "number", ID_CARD, "ismajor", Boolean.TRUE, "iscurrentversion", Boolean.TRUE);

        Map<String, Object> reply = service.newBlackListForSysPerson(Arrays.asList(sysRow(employee), sysRow(working)));

        // One row saved and one failed gives "301", with data keyed by the employee id as a
        // string.
        assertEquals("301", reply.get("code"));
        Map<?, ?> data = (Map<?, ?>) reply.get("data");
        assertEquals("insert success", data.get(String.valueOf(employee)));
        assertTrue(String.valueOf(data.get(String.valueOf(working))).contains("查不到离职人员信息"));
        Map<String, Object> record = service.queryBlackListByPid(employee, "employee").get(0);
        assertEquals("王五", record.get("name"));
        assertEquals("E001", record.get("empnumber"));
        assertEquals("13900000009", record.get("phone"));
        assertEquals(ID_CARD, record.get("maincardnumber"));
        assertEquals(1, logs("1").length);

        // Adding the same employee again is refused with a fixed message instead of creating a
        // second record.
        Map<String, Object> again = service.newBlackListForSysPerson(Collections.singletonList(sysRow(employee)));
        assertEquals("data existed already", ((Map<?, ?>) again.get("data")).get(String.valueOf(employee)));
    }

    @Test
    void insidePersonsWithAnUnknownReasonAreNotSaved() {
        long employee = save("hrpi_employee", "empnumber", "E001", "person", save("hrpi_person", "name", "王五"));
        // The employee has quit data here, so the unknown reason name is the only thing that stops
        // the insert.
        save("hrpi_empentrel", "employee", employee, "labrelstatusprd", 1020L, "enddate", new Date(), "iscurrentversion", Boolean.TRUE);
        Map<String, Object> inside = row("王五", "13800000001");
        inside.put("datasource", "3");
        inside.put("issysperson", "1");
        inside.put("employee", employee);
        inside.put("toreason", "未知");
        Map<String, Object> sysPerson = sysRow(employee);
        sysPerson.put("toreason", "未知");

        // An unknown reason fails the whole regular add with "304", while the system-person path
        // reports per row; neither stores a record.
        assertEquals("304", service.newBlackList(Collections.singletonList(inside)).get("code"));
        Map<?, ?> data = (Map<?, ?>) service.newBlackListForSysPerson(Collections.singletonList(sysPerson)).get("data");
        assertFalse(data.containsValue("insert success"));
        assertEquals(0, new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(new QFilter[0]).length);
    }

    @Test
    void editBlackListRewritesByNumberReplacesMainCardAndLogsSnapshot() {
        addOne(row("张三", "13800000001"));
        String number = service.queryBlackListByContactNum("张三", "phone", "13800000001").get(0).get("number").toString();

        // Edit finds the record by number. Both edits succeed, and the second main card replaces
        // the first rather than being added.
        Map<String, Object> reply = service.editBlackList(Collections.singletonList(editRow(number, "13800000002", "A1")));
        assertEquals("300", reply.get("code"));
        assertEquals("300", service.editBlackList(Collections.singletonList(editRow(number, "13800000002", "A2"))).get("code"));

        Map<String, Object> record = service.queryBlackListByContactNum("张三", "phone", "13800000002").get(0);
        assertEquals("A2", record.get("maincardnumber"));
        DynamicObject stored = new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(new QFilter[0])[0];
        // Exactly one card entry stays flagged as main after the two edits.
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").stream().filter(t -> t.getBoolean("ismaincard")).count());
        DynamicObject[] logs = logs("3");
        assertEquals(2, logs.length);
        // Each edit logs operatetype "3" with a key=value snapshot of the data before the change.
        assertTrue(Arrays.stream(logs).anyMatch(log -> log.getString("beforedata").contains("phone=13800000001")));
    }

    @Test
    void deleteBlackListSoftDeletesWithReasonAndLogsIt() {
        long id = addOne(row("张三", "13800000001"));
        String number = service.queryBlackListByPid(id, "id").get(0).get("number").toString();

        // Delete marks the record with businessstatus "2" instead of removing it, and logs
        // operatetype "2" with the reason name.
        Map<String, Object> reply = service.deleteBlackList(deleteParam(number, "误加"));

        assertEquals(Boolean.TRUE, reply.get("success"));
        // Lookups skip deleted records, so the record looks absent although the row is still
        // stored.
        assertTrue(service.queryBlackListByPid(id, "id").isEmpty());
        assertEquals("2", new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)}).getString("businessstatus"));
        assertEquals("误加", logs("2")[0].getString("rmreason"));
        // A second delete of the same number, an unknown reason name and an empty param each
        // return their own message.
        assertEquals("the person do not exist in black list", service.deleteBlackList(deleteParam(number, "误加")).get("message"));
        assertEquals("rmreason base data do not exist or more than one by name", service.deleteBlackList(deleteParam(number, "未知")).get("message"));
        assertEquals("param is empty or must param is empty", service.deleteBlackList(new HashMap<>()).get("message"));
    }

    @Test
    void getBlacklistInfoMatchesEachCriterionToItsRecord() {
        addOne(row("张三", "13800000001"));
        Map<String, Object> param = new HashMap<>();
        // Criteria are keyed, and the reply data answers under the same key.
        param.put("k1", criteria("张三", idCardType, ID_CARD));

        Map<String, Object> reply = service.getBlacklistInfo(param);
        assertEquals("300", reply.get("code"));
        assertEquals("13800000001", ((Map<?, ?>) ((Map<?, ?>) reply.get("data")).get("k1")).get("phone"));

        param.put("k1", criteria("李四", idCardType, ID_CARD));
        // No match by name and card gives "301".
        assertEquals("301", service.getBlacklistInfo(param).get("code"));
        // A card type without a card number fails validation with "303", and the reason is put
        // under the criterion's key.
        param.put("k1", criteria("张三", idCardType, null));
        reply = service.getBlacklistInfo(param);
        assertEquals("303", reply.get("code"));
        assertEquals("cardtype and cardnumber should keep consistent.", ((Map<?, ?>) reply.get("data")).get("k1"));
    }

    @Test
    void newBlackListRejectsBadBatchesWith302() {
        assertEquals("param is empty", service.newBlackList(new ArrayList<>()).get("message"));
        List<Map<String, Object>> tooMany = new ArrayList<>();
        // 1001 rows, one more than the 1000-row limit; the phones differ so only the size triggers
        // the rejection.
        for (int i = 0; i < 1001; i++) {
            tooMany.add(row("张三", "1380000" + i));
        }
        assertEquals("data can not more than 1000", service.newBlackList(tooMany).get("message"));
        Map<String, Object> noOrg = row("张三", "13800000001");
        noOrg.remove("adminororg");
        Map<String, Object> badName = row("张三", "13800000001");
        badName.put("name", 1);
        Map<String, Object> halfCard = row("张三", "13800000001");
        halfCard.remove("cardnumber");
        // A missing org, a non-string name, two identical rows in one batch and a card type
        // without a number each reject the whole batch with "302".
        for (List<Map<String, Object>> batch : Arrays.asList(Collections.singletonList(noOrg), Collections.singletonList(badName),
                Arrays.asList(row("张三", "13800000001"), row("张三", "13800000001")), Collections.singletonList(halfCard))) {
            assertEquals("302", service.newBlackList(batch).get("code"));
        }
        // Rejected batches store nothing.
        assertEquals(0, new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(new QFilter[0]).length);
    }

    @Test
    void sysPersonAndEditRejectBadBatchesWith302() {
        Map<String, Object> notLong = sysRow(1L);
        // The employee given as a string instead of a Long is rejected with a data-type message.
        notLong.put("employee", "1");
        Map<String, Object> noQuitDate = sysRow(1L);
        // Data source "3" makes a quit date required.
        noQuitDate.put("datasource", "3");
        assertTrue(service.newBlackListForSysPerson(Collections.singletonList(notLong)).get("message").toString().contains("数据类型不正确"));
        assertTrue(service.newBlackListForSysPerson(Collections.singletonList(noQuitDate)).get("message").toString().contains("离职日期"));
        Map<String, Object> noNumber = editRow(null, "13800000002", "A1");
        assertEquals("no system person,number is must input,please check data", service.editBlackList(Collections.singletonList(noNumber)).get("message"));
        // Edit requires a number for non-system persons and rejects batches that repeat a number.
        assertEquals("exist duplicate number data", service.editBlackList(Arrays.asList(editRow("N1", "1", "A"), editRow("N1", "2", "B"))).get("message"));
    }

    @Test
    void newBlackListSavesCleanRowsAndReportsClashesAndBadIdCards() {
        addOne(row("张三", "13800000001"));
        Map<String, Object> badCard = row("李四", null);
        // No phone, so this row's reply key is built from name, card type name and card number;
        // the number fails the format check.
        badCard.put("cardnumber", "110105194912310021");

        Map<String, Object> reply = service.newBlackList(Arrays.asList(row("张三", "13800000001"), badCard, row("王五", "13800000003")));

        // Clean rows are saved even when other rows in the batch fail, and the mixed outcome gives
        // "301".
        assertEquals("301", reply.get("code"));
        Map<?, ?> data = (Map<?, ?>) reply.get("data");
        assertTrue(data.get("张三_13800000001").toString().contains("检测到该人员已经在黑名单中"));
        assertTrue(data.get("李四_身份证_110105194912310021").toString().contains("身份证格式不正确"));
        assertEquals("success", data.get("王五_13800000003"));
        // The record from the first add plus the one clean row from this batch.
        assertEquals(2, new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(new QFilter[0]).length);
    }

    @Test
    void newBlackListRollsBackTheBatchWhenSavingFails() {
        Map<String, Object> badCreator = row("王五", "13800000003");
        // A creator with no matching user makes the save fail.
        badCreator.put("creator", "nobody");

        Map<String, Object> reply = service.newBlackList(Arrays.asList(row("张三", "13800000001"), badCreator));

        assertEquals("304", reply.get("code"));
        assertEquals("fail", reply.get("message"));
        // The valid first row is rolled back too: no records and no add logs remain.
        assertEquals(0, new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(new QFilter[0]).length);
        assertEquals(0, logs("1").length);
    }

    /**
     * Adds one row, fails the test with the full reply unless it returns "300", and then finds the
     * id by name and phone. So rows given to it must carry a phone.
     */
    private long addOne(Map<String, Object> row) {
        Map<String, Object> reply = service.newBlackList(Collections.singletonList(row));
        assertEquals("300", reply.get("code"), String.valueOf(reply));
        return (Long) service.queryBlackListByContactNum((String) row.get("name"), "phone", (String) row.get("phone")).get(0).get("id");
    }

    /**
     * A regular non-system row whose base-data fields match the names stored in setUp. Passing a
     * null phone leaves the key out, which changes how the reply keys the row.
     */
    private static Map<String, Object> row(String name, String phone) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        row.put("toreason", "违纪");
        row.put("issysperson", "0");
        row.put("datasource", "1");
        row.put("adminororg", "总部");
        row.put("gender", "男");
        row.put("cardtype", "身份证");
        row.put("cardnumber", ID_CARD);
        if (phone != null) {
            row.put("phone", phone);
        }
        return row;
    }

    /**
     * A minimal system-person row; the employee id must stay a Long.
     */
    private static Map<String, Object> sysRow(long employee) {
        Map<String, Object> row = new HashMap<>();
        row.put("employee", employee);
        row.put("name", "王五");
        row.put("toreason", "违纪");
        row.put("datasource", "1");
        row.put("issysperson", "1");
        return row;
    }

    /**
     * An edit row for a non-system person: number picks the record and the main card type is given
     * by id.
     */
    private Map<String, Object> editRow(String number, String phone, String mainCardNumber) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("issysperson", "0");
        row.put("name", "张三");
        row.put("phone", phone);
        row.put("maincardtype", idCardType);
        row.put("maincardnumber", mainCardNumber);
        return row;
    }

    private static Map<String, Object> deleteParam(String number, String reason) {
        Map<String, Object> param = new HashMap<>();
        param.put("number", number);
        param.put("rmReason", reason);
        param.put("rmReasonDetail", "detail");
        return param;
    }

    private static Map<String, Object> criteria(String name, Object cardType, String cardNumber) {
        Map<String, Object> criteria = new HashMap<>();
        criteria.put("name", name);
        criteria.put("cardtype", cardType);
        criteria.put("cardnumber", cardNumber);
        return criteria;
    }

    /**
     * Loads log records of one operatetype; in these tests "1" follows adds, "2" deletes and "3"
     * edits.
     */
    private static DynamicObject[] logs(String operateType) {
        return new HRBaseServiceHelper("hrpi_blacklistlog").loadDynamicObjectArray(new QFilter[]{new QFilter("operatetype", "=", operateType)});
    }
}
