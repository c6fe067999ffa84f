/*
 * Serves the head application calls over hrpi_chargeperson through one shared repository, with no
 * state kept between calls. addChargePerson fills in a default datastatus and hands the whole
 * batch to the platform save operation, turning any failure into one exception. The two readers
 * group their requests by date and ask the repository once per distinct date for the effective
 * heads of the requested orgs. queryChargeTag then keeps only rows that match a requested person
 * and org pair and returns the rows themselves, while queryChargePersonByOrgIdAndDate flattens
 * each row into a map of CHARGE_FIELDS, keyed by org and day.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * 负责人应用服务实现，数据来自 hrpi_chargeperson
 */
public class ChargeApplicationImpl implements IChargeApplication {

    /**
     * Fields of one head as queryChargePersonByOrgIdAndDate hands it on.
     */
    private static final String CHARGE_FIELDS = "id,ismain,adminorg.id,adminorg.name,adminorg.number,chargeperson.id,"
            + "chargeperson.employee.id,chargeperson.person.id,chargeperson.person.number,chargeperson.person.name,"
            + "chargeperson.person.headsculpture";

    private final HRPIChargePersonRepository chargePersonRepository = HRPIChargePersonRepository.getInstance();

    /**
     * New records get datastatus "1" (effective) unless they carry one; any failed check stops
     * the whole save with the messages.
     */
    @Override
    public void addChargePerson(ChargePersonParam chargePersonParam) {
        List<DynamicObject> chargePersonList = chargePersonParam.getChargePersonList();
        // A null or empty list returns at once, so nothing is validated or saved.
        if (CollectionUtils.isEmpty(chargePersonList)) {
            return;
        }
        // Only a blank datastatus is filled in, so a record that arrives with a status, such as
        // "2", keeps it.
        chargePersonList.stream().filter(dyn -> HRStringUtils.isEmpty(dyn.getString("datastatus")))
                .forEach(dyn -> dyn.set("datastatus", "1"));
        OperateOption option = OperateOption.create();
        // The flag reaches the save operation as the text "true" or "false" under the variable
        // onlyvalidate.
        option.setVariableValue("onlyvalidate", String.valueOf(chargePersonParam.isOnlyValidate()));
        // All records go through one save call on hrpi_chargeperson, so the operation's checks run
        // over the batch as a whole.
        OperationResult result = OperationServiceHelper.executeOperate("save", "hrpi_chargeperson",
                chargePersonList.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            // Every error or validation message is joined with ";", so failures "A" and "B" raise
            // one exception reading "A;B".
            throw new KDBizException(result.getAllErrorOrValidateInfo().stream()
                    .map(info -> info.getMessage()).collect(Collectors.joining(";")));
        }
    }

    /**
     * Groups the requests by date; per date reads the effective heads of the requested orgs and
     * keeps those whose depemp belongs to a person requested for that org.
     */
    @Override
    public DynamicObject[] queryChargeTag(List<QueryTagParam> params) {
        // Rows from all date groups collect here in the order the grouped map yields its dates,
        // which groupingBy does not fix.
        List<DynamicObject> rows = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(params)) {
            return new DynamicObject[0];
        }
        // Requests group by Date equality, which is exact to the millisecond, so two times on the
        // same day make two groups and two repository queries.
        Map<Date, List<QueryTagParam>> dateParamMap = params.stream().collect(Collectors.groupingBy(QueryTagParam::getDate));
        dateParamMap.forEach((date, list) -> {
            // The key is person id, then org id, joined by "-", the same order built from each row
            // below; person 7 at org 3 gives "7-3".
            Set<String> personOrgKeys = list.stream().map(param -> param.getPersonId() + "-" + param.getDepId())
                    .collect(Collectors.toSet());
            // All orgs of the date group are queried together, so rows for a person requested only
            // at another org come back and are dropped by the key check.
            List<Long> orgIds = list.stream().map(QueryTagParam::getDepId).distinct().collect(Collectors.toList());
            for (DynamicObject chargePerson : chargePersonRepository.queryEffChargeByOrgId(
                    "id,ismain,adminorg.id,chargeperson.id,chargeperson.person.id", orgIds, date)) {
                // Only a row whose person and org form a requested pair is kept; a person
                // requested at org 3 but heading org 4 is skipped.
                if (personOrgKeys.contains(chargePerson.getLong("chargeperson.person.id") + "-" + chargePerson.getLong("adminorg.id"))) {
                    rows.add(chargePerson);
                }
            }
        });
        // An empty array, not null, when no row matched.
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Each request holds "adminorg" (Long) and "date" (Date). Each head becomes a map of
     * CHARGE_FIELDS; the lists are new and may be changed by the caller.
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> params) {
        // A HashMap, so the keys come back in no set order.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(params)) {
            return result;
        }
        // A null "date" makes groupingBy throw NullPointerException, and a value of another type
        // fails the cast; an org repeated on one date stays repeated in that date's list.
        Map<Date, List<Long>> dateOrgMap = params.stream().collect(Collectors.groupingBy(param -> (Date) param.get("date"),
                Collectors.mapping(param -> (Long) param.get("adminorg"), Collectors.toList())));
        dateOrgMap.forEach((date, orgIds) -> {
            // The day text is formatted in the JVM's default time zone, so the key's day follows
            // that zone.
            String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
            for (DynamicObject chargePerson : chargePersonRepository.queryEffChargeByOrgId(CHARGE_FIELDS, orgIds, date)) {
                Map<String, Object> charge = new HashMap<>(16);
                // Each name split from CHARGE_FIELDS becomes a key of the head's map, such as
                // "chargeperson.person.name".
                for (String field : CHARGE_FIELDS.split(",")) {
                    // Names ending in "id" are read as long and the rest as text, so "adminorg.id"
                    // maps to a Long and "ismain" to its string form.
                    charge.put(field, field.endsWith("id") ? chargePerson.getLong(field) : chargePerson.getString(field));
                }
                // Org 100 gives a key of "100_" plus the day; heads of one org on one date share a
                // list, and the key comes from the row's org, not from the request.
                result.computeIfAbsent(chargePerson.getLong("adminorg.id") + "_" + day, key -> new ArrayList<>()).add(charge);
            }
        });
        return result;
    }
}
