/*
 * Stand-in for the host platform's part in a run: it puts a few records into the stand-in store, calls two of
 * the module's services through their own entry points, as the platform would, and prints what comes back.
 * Not the platform's code.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonServiceContext;
import kd.hrmp.hrpi.business.domian.service.superior.PersonSuperiorFetchHelper;

public class Example {

    public static void main(String[] args) {
        Date start = HRDateTimeUtils.addDay(HRDateTimeUtils.getNowDate(), -30);
        long org = save("haos_adminorghr", "number", "HR01", "name", "人力资源部");
        long head = save("hrpi_person", "number", "P001", "name", "张三");
        long staff = save("hrpi_person", "number", "P002", "name", "李四");
        long headDepemp = depemp(head, org, start);
        depemp(staff, org, start);

        Map<String, Object> request = new HashMap<>();
        request.put("operatetype", "0");
        request.put("adminorg", org);
        request.put("depemp", headDepemp);
        request.put("person", head);
        request.put("effdt", start);
        request.put("isSynChargeToUser", false);
        List<Long> added = new ChargePersonServiceContext(Collections.singletonList(request)).setChargePerson();
        DynamicObject record = new HRBaseServiceHelper("hrpi_chargeperson").loadSingle(added.get(0));
        System.out.println("new org head: id " + added.get(0) + ", org " + record.getString("adminorg.name")
            + ", person " + record.getString("chargeperson.person.name"));

        Map<String, Object> param = new HashMap<>();
        param.put("person", new ArrayList<>(Collections.singletonList(staff)));
        Map<Long, List<Map<String, Object>>> superiors = PersonSuperiorFetchHelper.getSuperior(param, null);
        for (Map<String, Object> superior : superiors.getOrDefault(staff, Collections.emptyList())) {
            System.out.println("superior of 李四 (person " + staff + "): person " + superior.get("superior.number")
                + " " + superior.get("superior.name") + ", org " + superior.get("superioradminorg.name")
                + ", department employment " + superior.get("depemp.id"));
        }
    }

    private static long depemp(long person, long org, Date start) {
        long status = save("hbss_laborrelstatus", "labrelstatusprd", 1010L);
        long employee = save("hrpi_employee", "person", person, "laborrelstatus", status);
        return save("hrpi_depemp", "person", person, "adminorg", org, "employee", employee, "startdate", start,
            "enddate", HRBaseUtils.getMaxEndDate(), "iscurrentversion", "1", "datastatus", "1");
    }

    /**
     * Values come in field/value pairs, so an odd count fails with ArrayIndexOutOfBoundsException
     * at the last name.
     */
    private static long save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject record = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[] {record});
        return record.getLong("id");
    }
}
