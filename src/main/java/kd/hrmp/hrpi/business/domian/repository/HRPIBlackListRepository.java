/*
 * Builds, queries, saves and deletes hrpi_blacklist records through a single shared
 * HRBaseServiceHelper, and is reached through a singleton. Input arrives as maps of field values:
 * assembleDy turns them into new records (operation type "1"), and assembleDyEdit loads existing
 * records by number and overwrites them (operation type "3"). Both paths go through
 * assembleDyByMap, which copies the scalar fields and then hands the card entry rows to the new or
 * edit variant. Queries only see rows whose businessstatus is "1", and delAttmentEffect sets it to
 * "2", so a record removed that way drops out of queryByFilter and queryOne.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRPIBlackListRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_blacklist");
    /**
     * Eagerly created singleton; the private constructor means every caller shares this instance
     * and the static helper.
     */
    private static final HRPIBlackListRepository REPOSITORY = new HRPIBlackListRepository();
    private static final Log LOGGER = LogFactory.getLog(HRPIBlackListRepository.class);

    private HRPIBlackListRepository() {
    }

    public static HRPIBlackListRepository getInstance() {
        return REPOSITORY;
    }

    public DynamicObject generateEmptyDy() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * Three caller-owned outputs are filled per input number: operateMap receives an error
     * message, rightSet loses the number on failure, and dyMap receives an unmodified copy of the
     * record as it was before the edit. The returned list holds only the records that were found
     * and modified.
     */
    public List<DynamicObject> assembleDyEdit(List<Map<String, Object>> paramList, Map<String, String> operateMap, Set<String> rightSet, Map<String, DynamicObject> dyMap) {
        List<DynamicObject> dyList = new ArrayList(paramList.size());

        Iterator paramIterator = paramList.iterator();

        while(paramIterator.hasNext()) {
            Map<String, Object> paramMap = (Map)paramIterator.next();
            // A map with no "number" key gives the text "null", which is then looked up as an
            // ordinary number.
            String number = String.valueOf(paramMap.get("number"));
            QFilter numFilter = new QFilter("number", "=", number);

            try {
                // loadDynamicObject returns at most one row, so several rows sharing the number
                // end up in the catch block below and are reported as duplicates.
                DynamicObject dynamicObject = SERVICE_HELPER.loadDynamicObject(new QFilter[]{numFilter});
                if (HRObjectUtils.isEmpty(dynamicObject)) {
                    operateMap.put(number, "according to the number,can not find data in db");
                    rightSet.remove(number);
                } else {
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    // The copied collection is emptied and refilled with per-row copies, so the
                    // snapshot stored in dyMap gets entry rows of its own instead of the ones the
                    // edit below changes.
                    DynamicObjectCollection cloneEntry = (DynamicObjectCollection) HRObjectUtils.clone(entryentity);
                    cloneEntry.clear();
                    Iterator entryIterator = entryentity.iterator();

                    while(entryIterator.hasNext()) {
                        DynamicObject dy = (DynamicObject)entryIterator.next();
                        DynamicObject clone = (DynamicObject)HRObjectUtils.clone(dy);
                        cloneEntry.add(clone);
                    }

                    DynamicObject cloneDy = (DynamicObject)HRObjectUtils.clone(dynamicObject);
                    cloneDy.set("entryentity", cloneEntry);
                    // dyMap is keyed by the stored number and filled before assembleDyByMap runs,
                    // so it keeps the pre-edit values for the caller's edit log.
                    dyMap.put(dynamicObject.getString("number"), cloneDy);
                    this.assembleDyByMap(paramMap, dynamicObject, "3");
                    dyList.add(dynamicObject);
                }
            } catch (Exception ex) {
                // Every exception is logged and reported with the same "more than one" message,
                // whatever its actual cause.
                LOGGER.error("HRPIBlackListRepository.assembleDy(List, Map, Map).error", ex);
                operateMap.put(number, "according to the number,find more than one data in db");
                rightSet.remove(number);
            }
        }

        return dyList;
    }

    /**
     * operateType "1" (new) also fills createtime and creator, and both "1" and "3" (edit) pick
     * the matching card entry handling; any other value only sets the plain fields. The record
     * always ends up with businessstatus "1" and the current user as modifier.
     */
    private void assembleDyByMap(Map<String, Object> paramMap, DynamicObject dynamicObject, String operateType) {
        String number;
        if (HRObjectUtils.isEmpty(paramMap.get("number"))) {
            // With no number supplied, the code rule for hpfs_blacklist generates one from the
            // record's current values; on the edit path the number is always present because it
            // was used to load the record.
            number = CodeRuleServiceHelper.getNumber("hpfs_blacklist", dynamicObject, null);
            LOGGER.info("coderule.generate.number.for.HRPIBlackListRepository.assembleDyByMap.is={}={}", new Object[]{number, new Date()});
            dynamicObject.set("number", number);
        } else {
            number = String.valueOf(paramMap.get("number"));
            LOGGER.info("HRPIBlackListRepository.assembleDyByMap.number={}={}", new Object[]{number, new Date()});
            dynamicObject.set("number", number);
        }

        // setField skips empty values, so on edit any key left out of the map keeps the value
        // already stored.
        this.setField(dynamicObject, paramMap, "empnumber");
        this.setField(dynamicObject, paramMap, "name");
        this.setField(dynamicObject, paramMap, "phone");
        this.setField(dynamicObject, paramMap, "email");
        this.setField(dynamicObject, paramMap, "reasondetail");
        this.setField(dynamicObject, paramMap, "datasource");
        this.setField(dynamicObject, paramMap, "toreason");
        this.setField(dynamicObject, paramMap, "nation");
        this.setField(dynamicObject, paramMap, "gender");
        this.setField(dynamicObject, paramMap, "employee");
        this.setField(dynamicObject, paramMap, "adminororg");
        this.setField(dynamicObject, paramMap, "adminorg");
        this.setField(dynamicObject, paramMap, "position");
        this.setField(dynamicObject, paramMap, "job");
        this.setField(dynamicObject, paramMap, "quitreason");
        this.setField(dynamicObject, paramMap, "quittype");
        this.setField(dynamicObject, paramMap, "quitdate");
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("businessstatus", "1");
        if ("1".equals(operateType)) {
            // Caller-supplied createtime and creator take precedence, and the current time and
            // user are only defaults; edits never touch these fields.
            dynamicObject.set("createtime", HRObjectUtils.isEmpty(paramMap.get("createtime")) ? new Date() : paramMap.get("createtime"));
            dynamicObject.set("creator", HRObjectUtils.isEmpty(paramMap.get("creator")) ? Long.valueOf(RequestContext.get().getCurrUserId()) : paramMap.get("creator"));
        }

        // Only a value whose text is exactly "1" sets the flag; empty, "0", "true" or any other
        // value stores FALSE, even on edit.
        dynamicObject.set("issysperson", !HRObjectUtils.isEmpty(paramMap.get("issysperson")) && "1".equals(String.valueOf(paramMap.get("issysperson"))) ? Boolean.TRUE : Boolean.FALSE);
        this.setCardInfo(dynamicObject, paramMap, operateType);
    }

    public List<DynamicObject> assembleDy(List<Map<String, Object>> paramList) {
        List<DynamicObject> dyList = new ArrayList(paramList.size());

        Map paramMap;
        DynamicObject dynamicObject;
        // The add step sits in the loop update, so each new record is appended after
        // assembleDyByMap has filled it.
        for(Iterator paramIterator = paramList.iterator(); paramIterator.hasNext(); dyList.add(dynamicObject)) {
            paramMap = (Map)paramIterator.next();
            dynamicObject = SERVICE_HELPER.generateEmptyDynamicObject();
            this.assembleDyByMap(paramMap, dynamicObject, "1");
        }

        return dyList;
    }

    /**
     * An empty selectProperties loads complete objects, while a non-empty one queries only the
     * listed properties; both see only rows with businessstatus "1".
     */
    public DynamicObject[] queryByFilter(String selectProperties, QFilter[] filters) {
        filters = this.addStatusQFilters(filters);
        return HRStringUtils.isEmpty(selectProperties) ? SERVICE_HELPER.loadDynamicObjectArray(filters) :
                SERVICE_HELPER.query(selectProperties, filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        filters = this.addStatusQFilters(filters);
        return HRStringUtils.isEmpty(selectProperties) ? SERVICE_HELPER.loadDynamicObject(filters) :
                SERVICE_HELPER.queryOne(selectProperties, filters);
    }

    /**
     * Builds a new array with the status filter appended, so the caller's array is left unchanged;
     * a null array cannot be passed because Arrays.asList would throw.
     */
    private QFilter[] addStatusQFilters(QFilter[] filters) {
        List<QFilter> filterList = new ArrayList(Arrays.asList(filters));
        filterList.add(new QFilter("businessstatus", "=", "1"));
        return filterList.toArray(new QFilter[0]);
    }

    /**
     * Removes matching rows outright, unlike delAttmentEffect, which keeps the row and only marks
     * it.
     */
    public void delAttment(QFilter[] filters) {
        SERVICE_HELPER.deleteByFilter(filters);
    }

    public void saveAtt(DynamicObject[] atts) {
        SERVICE_HELPER.save(atts);
    }

    private void setField(DynamicObject dy, Map<String, Object> paramMap, String fieldKey) {
        if (!HRObjectUtils.isEmpty(paramMap.get(fieldKey))) {
            // The quit reason and quit type values are written to the id property (for example
            // "quitreasonid"), so the map must carry ids for these keys, not objects.
            if ("quitreason".equals(fieldKey) || "quittype".equals(fieldKey)) {
                dy.set(fieldKey + "id", paramMap.get(fieldKey));
                return;
            }

            dy.set(fieldKey, paramMap.get(fieldKey));
        }

    }

    private void setCardInfo(DynamicObject dynamicObject, Map<String, Object> paramMap, String operateType) {
        switch (operateType) {
            case "1":
                this.setCardInfoForNew(dynamicObject, paramMap);
                break;
            case "3":
                this.setCardInfoForEdit(dynamicObject, paramMap);
        }

    }

    /**
     * Up to two entry rows are appended, one from the maincardtype/maincardnumber pair and one
     * from cardtype/cardnumber. Each pair is used only when its type is a DynamicObject or Long
     * and its number is a String; the main card's row gets ismaincard TRUE and the other FALSE.
     */
    private void setCardInfoForNew(DynamicObject dynamicObject, Map<String, Object> paramMap) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Object maincardtype = paramMap.get("maincardtype");
        Object maincardnumber = paramMap.get("maincardnumber");
        DynamicObject cardDy;
        if (!HRObjectUtils.isEmpty(maincardtype) && !HRObjectUtils.isEmpty(maincardnumber) && (maincardtype instanceof DynamicObject || maincardtype instanceof Long) && maincardnumber instanceof String) {
            cardDy = (DynamicObject)entryentity.addNew();
            cardDy.set("cardtype", paramMap.get("maincardtype"));
            cardDy.set("cardnumber", paramMap.get("maincardnumber"));
            cardDy.set("ismaincard", Boolean.TRUE);
        }

        Object cardtype = paramMap.get("cardtype");
        Object cardnumber = paramMap.get("cardnumber");
        if (!HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber) && (cardtype instanceof DynamicObject || cardtype instanceof Long) && cardnumber instanceof String) {
            cardDy = (DynamicObject)entryentity.addNew();
            cardDy.set("cardtype", cardtype);
            cardDy.set("cardnumber", cardnumber);
            cardDy.set("ismaincard", Boolean.FALSE);
        }

    }

    /**
     * With a valid main card pair, every row currently flagged ismaincard is removed and a row for
     * the pair is appended. The cardtype/cardnumber pair then updates the first row with the same
     * card type id, or appends a new row if there is none.
     */
    private void setCardInfoForEdit(DynamicObject dynamicObject, Map<String, Object> paramMap) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryentity.iterator();
        Object maincardtype = paramMap.get("maincardtype");
        Object maincardnumber = paramMap.get("maincardnumber");
        if (!HRObjectUtils.isEmpty(maincardtype) && !HRObjectUtils.isEmpty(maincardnumber) && (maincardtype instanceof DynamicObject || maincardtype instanceof Long) && maincardnumber instanceof String) {
            DynamicObject cardDy;
            while(iterator.hasNext()) {
                cardDy = iterator.next();
                if (cardDy.getBoolean("ismaincard")) {
                    iterator.remove();
                }
            }

            cardDy = (DynamicObject)entryentity.addNew();
            cardDy.set("cardtype", paramMap.get("maincardtype"));
            cardDy.set("cardnumber", paramMap.get("maincardnumber"));
            cardDy.set("ismaincard", Boolean.TRUE);
        }

        Object cardtype = paramMap.get("cardtype");
        Object cardnumber = paramMap.get("cardnumber");
        // Unlike the main card pair and the new-record path, this pair needs the card type as a
        // DynamicObject, because its id is read below; a Long card type is ignored here.
        if (!HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber) && cardtype instanceof DynamicObject && cardnumber instanceof String) {
            iterator = entryentity.iterator();
            while(iterator.hasNext()) {
                DynamicObject entryDy = iterator.next();
                DynamicObject cardTypeDy = (DynamicObject)cardtype;
                // The comparison runs over all rows, including one just appended for the main
                // card, so a main card of the same type is overwritten by this pair.
                if (entryDy.getLong("cardtype.id") == cardTypeDy.getLong("id")) {
                    entryDy.set("cardtype", cardtype);
                    entryDy.set("cardnumber", cardnumber);
                    entryDy.set("ismaincard", Boolean.FALSE);
                    // Only the first row with a matching type is updated; the return also skips
                    // the append below.
                    return;
                }
            }

            DynamicObject cardDy = (DynamicObject)entryentity.addNew();
            cardDy.set("cardtype", cardtype);
            cardDy.set("cardnumber", cardnumber);
            cardDy.set("ismaincard", Boolean.FALSE);
        }

    }

    /**
     * Soft delete: the row is kept with businessstatus "2", which the status filter in
     * queryByFilter and queryOne excludes, and the modifier and modify time are stamped before a
     * single-row update.
     */
    public void delAttmentEffect(DynamicObject dynamicObject) {
        dynamicObject.set("businessstatus", "2");
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
        SERVICE_HELPER.updateOne(dynamicObject);
    }


}
