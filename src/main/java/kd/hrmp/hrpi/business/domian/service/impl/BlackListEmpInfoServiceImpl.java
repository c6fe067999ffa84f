/*
 * Reads the quit data of departed employees for the blacklist: an employee counts as departed
 * when an employment relation of his has ended (labour-relation status period 1020), and the
 * latest ended relation gives the quit date, reason and type. The person's name, gender,
 * nationality, contact, credentials and last position are added from the person module's records.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.BlackListEmpInfoService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 黑名单-离职人员信息
 */
public class BlackListEmpInfoServiceImpl implements BlackListEmpInfoService {

    /**
     * 劳动关系状态分类：已离职
     */
    private static final Long LABRELSTATUSPRD_QUIT = 1020L;

    /**
     * 根据企业人ID查询离职人员信息
     *
     * @param empIdList 企业人ID
     * @return 企业人ID字符串 -> 离职人员信息（黑名单字段）
     */
    @Override
    public Map<String, Object> queryOutEmpInfoByEmpId(List<Long> empIdList) {
        // Mutable; it is returned as is for empty input, or when no employee has an ended
        // relation.
        Map<String, Object> quitInfoMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(empIdList)) {
            return quitInfoMap;
        }
        // Reads only current relations in period 1020. Several per employee collapse to the one
        // with the latest enddate, and an undated row never replaces a dated one.
        Map<Long, DynamicObject> quitRelMap = latestBy(new HRBaseServiceHelper("hrpi_empentrel").query("employee,enddate,quitreason,quittype",
                new QFilter[]{new QFilter("employee", "in", empIdList), new QFilter("labrelstatusprd", "=", LABRELSTATUSPRD_QUIT),
                        QFilterUtil.getCurrentQf()}), "employee", "enddate");
        // Employees with no ended relation are left out of the result.
        if (quitRelMap.isEmpty()) {
            return quitInfoMap;
        }
        List<Long> quitEmpIds = new ArrayList<>(quitRelMap.keySet());
        // No current-version or status filter is applied here, so any employee row with these ids
        // is read.
        DynamicObject[] employees = HRPIEmployeeRepository.employeeServiceHelper.query("id,empnumber,person",
                new QFilter[]{new QFilter("id", "in", quitEmpIds)});
        // One person id per employee row; two employees of the same person repeat the id, which
        // the in filters accept.
        List<Long> personIds = new ArrayList<>(employees.length);
        for (DynamicObject employee : employees) {
            personIds.add(employee.getLong("person.id"));
        }
        // With no date field, when a person has several property rows the last one returned is
        // kept; the contact read below works the same way.
        Map<Long, DynamicObject> propMap = latestBy(HRPIPersonRepository.listPernontsprops(personIds), "person", null);
        Map<Long, DynamicObject> contactMap = latestBy(new HRBaseServiceHelper("hrpi_percontact").query("person,phone,peremail",
                new QFilter[]{new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf()}), "person", null);
        // The row with the latest startdate is kept, giving the position held last.
        Map<Long, DynamicObject> posMap = latestBy(new HRBaseServiceHelper("hrpi_empposorgrel").query("employee,adminorg,position,job,startdate",
                new QFilter[]{new QFilter("employee", "in", quitEmpIds), QFilterUtil.getCurrentQf()}), "employee", "startdate");
        // Kept as a flat array and scanned once for each employee below.
        DynamicObject[] cards = new HRBaseServiceHelper("hrpi_percre").query("person,credentialstype,number,ismajor",
                new QFilter[]{new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf()});

        // Loops over the employee rows, so an ended relation whose employee row was not found adds
        // nothing.
        for (DynamicObject employee : employees) {
            long personId = employee.getLong("person.id");
            // Never null, since the employees were queried by quitRelMap's own keys.
            DynamicObject quitRel = quitRelMap.get(employee.getLong("id"));
            Map<String, Object> info = new HashMap<>(32);
            info.put("employee", employee);
            info.put("empnumber", employee.getString("empnumber"));
            info.put("name", employee.getString("person.name"));
            // The quit date is the enddate of the latest ended relation.
            info.put("quitdate", quitRel.getDate("enddate"));
            // The blacklist stores quit reason and type as ids.
            info.put("quitreason", refId(quitRel, "quitreason"));
            info.put("quittype", refId(quitRel, "quittype"));
            // A missing property, contact or position row leaves its keys out rather than storing
            // null.
            DynamicObject prop = propMap.get(personId);
            if (prop != null) {
                info.put("gender", prop.getDynamicObject("gender"));
                info.put("nation", prop.getDynamicObject("nationality"));
            }
            DynamicObject contact = contactMap.get(personId);
            if (contact != null) {
                info.put("phone", contact.getString("phone"));
                info.put("email", contact.getString("peremail"));
            }
            DynamicObject pos = posMap.get(employee.getLong("id"));
            if (pos != null) {
                // The department the person left is also the blacklist's managing organization.
                info.put("adminororg", pos.getDynamicObject("adminorg"));
                info.put("adminorg", pos.getDynamicObject("adminorg"));
                info.put("position", pos.getDynamicObject("position"));
                info.put("job", pos.getDynamicObject("job"));
            }
            // The major card fills maincardtype and maincardnumber, and any other card fills
            // cardtype and cardnumber; when a person has several of one kind, the last one scanned
            // wins.
            for (DynamicObject card : cards) {
                if (card.getLong("person.id") == personId) {
                    String prefix = card.getBoolean("ismajor") ? "maincard" : "card";
                    info.put(prefix + "type", card.getDynamicObject("credentialstype"));
                    info.put(prefix + "number", card.getString("number"));
                }
            }
            // Keyed by the employee id as text, so 1001 gives "1001".
            quitInfoMap.put(String.valueOf(employee.getLong("id")), info);
        }
        return quitInfoMap;
    }

    /**
     * Keeps one row per id of refField: the row with the latest dateField, or the last row when
     * dateField is null.
     */
    private Map<Long, DynamicObject> latestBy(DynamicObject[] dys, String refField, String dateField) {
        Map<Long, DynamicObject> latestMap = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            long refId = dy.getLong(refField + ".id");
            DynamicObject old = latestMap.get(refId);
            // A row replaces the one held unless its date is earlier or null. Enddates of day 5
            // then day 3 keep day 5, and equal dates let the later row win.
            if (old == null || dateField == null || !isBefore(dy.getDate(dateField), old.getDate(dateField))) {
                latestMap.put(refId, dy);
            }
        }
        return latestMap;
    }

    /**
     * True when date is null, or when both are set and date is earlier; a set date against a null
     * other gives false, so a dated row replaces an undated one.
     */
    private boolean isBefore(Date date, Date other) {
        return date == null || other != null && date.before(other);
    }

    /**
     * An id of 0 is returned as null; any other id is returned unchanged.
     */
    private Long refId(DynamicObject dy, String refField) {
        long id = dy.getLong(refField + ".id");
        return id == 0L ? null : id;
    }
}
