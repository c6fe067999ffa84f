package kd.hrmp.hrpi.business.init;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hrpi.business.StoreRecords;

/**
 * Builds import batches and runs the init services the way the host's import framework does, for
 * the tests of the import services.
 */
public final class InitTestData {

    public static final String BATCH = "B001";

    private InitTestData() {
    }

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A person (number = the employee number) and its current employee record; returns the person id. */
    public static long employee(String empNumber, long personIndexId, Long laborrelstatusId) {
        long personId = StoreRecords.save("hrpi_person", "number", empNumber, "personindexid", personIndexId);
        StoreRecords.save("hrpi_employee", "empnumber", empNumber, "person", personId, "laborrelstatus", laborrelstatusId,
            "startdate", date("2020-01-01"), "enddate", date("9999-12-31"), "iscurrentversion", true, "datastatus", "1");
        return personId;
    }

    /** The form metadata of the target entity; a multi-row entity inherits the multi-row template. */
    public static void formMeta(String entityNumber, boolean multiRow) {
        String inheritPath = "";
        if (multiRow) {
            inheritPath = String.valueOf(StoreRecords.save("bos_formmeta", "number", "hrpi_nontimehismultitpl"));
        }
        StoreRecords.save("bos_formmeta", "number", entityNumber, "inheritpath", inheritPath);
    }

    /** Hands the service the batch's in-param and an empty out-param. */
    public static <T extends HRPICommonInitService> T service(T service, String entityNumber) {
        service.setInitInParam(new InitInParam(entityNumber, BATCH));
        service.setInitOutParam(new InitOutParam());
        return service;
    }

    /** An import row of the entity; its person carries only the employee number. */
    public static DynamicObject row(String entityNumber, String empNumber, Object... fieldValues) {
        DynamicObject row = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        row.set("id", ORM.create().genLongId(entityNumber));
        DynamicObject person = new HRBaseServiceHelper("hrpi_person").generateEmptyDynamicObject();
        person.set("number", empNumber);
        row.set("person", person);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** The batch's dysMap: all rows as data, the mapped ones with one middle-table id each. */
    public static Map<String, Object> batch(List<DynamicObject> rows, DynamicObject... mapped) {
        Map<Long, HashSet<Long>> idmapping = new HashMap<>();
        Arrays.stream(mapped).forEach(row -> idmapping.put(row.getLong("id"), new HashSet<>(Collections.singleton(midId(row)))));
        Map<String, Object> dysMap = new HashMap<>();
        dysMap.put("data", new ArrayList<>(rows));
        dysMap.put("idmapping", idmapping);
        return dysMap;
    }

    public static long midId(DynamicObject row) {
        return row.getLong("id") + 900_000_000L;
    }

    /** The message the batch left on the row's middle-table id, null when none. */
    public static String message(HRPICommonInitService service, DynamicObject row) {
        InitOutMessage outMessage = service.getInitOutParam().getData().get(midId(row));
        return outMessage == null ? null : outMessage.getMessage();
    }

    /** initData, businessValidate, then businessSave, as the framework calls them; returns the save result. */
    public static boolean run(HRPICommonInitService service, Map<String, Object> dysMap) {
        service.initData((List<DynamicObject>) dysMap.get("data"));
        service.businessValidate(new HashMap<>(), dysMap);
        return service.businessSave(new HashMap<>(), dysMap);
    }
}
