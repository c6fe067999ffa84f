/*
 * Checks contact rows only for persons whose employee record has a labor relation status tied to
 * LABORREL_ING_ID. It rejects phones and e-mails already stored for those persons, and values
 * repeated within the imported batch. getLaborrelStatus supplies status ids, getPersonIds turns
 * them into person ids, and getDynamicObject loads those persons' current contact records. The
 * validator then builds lists of existing values and groups the batch by value before one final
 * pass reports errors. Rows whose person is not in the id list are never checked.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

public class HRPIPercontactInitService extends HRPIPersonAttachCommonInitService {

    /**
     * Passed to getLaborrelStatus as the labrelstatusprd id that picks which labor relation
     * statuses count.
     */
    private static final Long LABORREL_ING_ID = 1010L;

    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // The person ids must be loaded first because the contact query filters on them; each
        // validation runs these queries again.
        List<Long> ids = getPersonIds();
        List<DynamicObject> storedContacts = getDynamicObject(ids);
        List<String> phoneList = new ArrayList<>();
        List<String> peremailList = new ArrayList<>();
        // A stored phone is collected whenever it is non-null, but a stored e-mail must also be
        // non-empty, so blank e-mails never count as already existing.
        storedContacts.forEach(dy -> {
            if (dy.getString("phone") != null) {
                phoneList.add(dy.getString("phone"));
            }

            if (dy.getString("peremail") != null && !dy.getString("peremail").isEmpty()) {
                peremailList.add(dy.getString("peremail"));
            }

        });
        // Groups the selected persons' batch rows that have a phone by phone; a group of two or more
        // rows means the number appears more than once in this import.
        Map<String, List<DynamicObject>> phoneMap = data.stream().filter((dy) -> {
            return ids.contains(dy.getLong("person.id")) && dy.getString("phone") != null;
        }).collect(Collectors.groupingBy((dy) -> {
            return dy.getString("phone");
        }));
        Map<String, List<DynamicObject>> mailMap = data.stream().filter((dy) -> {
            return ids.contains(dy.getLong("person.id")) && dy.getString("peremail") != null && !dy.getString("peremail").isEmpty();
        }).collect(Collectors.groupingBy((dy) -> {
            return dy.getString("peremail");
        }));
        data.forEach((dy) -> {
            // A row fails when its phone matches any stored contact of a selected person,
            // including a record already kept for that same person.
            if (ids.contains(dy.getLong("person.id")) && phoneList.contains(dy.getString("phone"))) {
                this.addErrorMsg(dy, ResManager.loadKDString("手机号码已经存在。", "HRPIPercontactInitService_0", "hrmp-hrpi-business", new Object[0]));
            }

            // A row sits in its own phone group, so a size above 1 means another batch row shares
            // the number. For example, two rows with one phone each receive this error.
            if (!phoneMap.isEmpty() && ids.contains(dy.getLong("person.id")) && phoneMap.get(dy.getString("phone")) != null
                    && (phoneMap.get(dy.getString("phone"))).size() > 1) {
                this.addErrorMsg(dy, ResManager.loadKDString("不同人员请勿初始化相同手机号码。", "HRPIPercontactInitService_1", "hrmp-hrpi-business", new Object[0]));
            }

            // Blank e-mails were left out of peremailList, so an empty e-mail never triggers this
            // error.
            if (ids.contains(dy.getLong("person.id")) && peremailList.contains(dy.getString("peremail"))) {
                this.addErrorMsg(dy, ResManager.loadKDString("邮箱已经存在。", "HRPIPercontactInitService_2", "hrmp-hrpi-business", new Object[0]));
            }

            // rows with an empty e-mail are not grouped in mailMap
            if (!mailMap.isEmpty() && ids.contains(dy.getLong("person.id")) && mailMap.get(dy.getString("peremail")) != null
                    && (mailMap.get(dy.getString("peremail"))).size() > 1) {
                // As with phones, a group size above 1 marks an e-mail repeated in the batch, and
                // every row in that group is reported.
                this.addErrorMsg(dy, ResManager.loadKDString("不同人员请勿初始化相同邮箱。", "HRPIPercontactInitService_3", "hrmp-hrpi-business", new Object[0]));
            }

        });
    }

    public List<DynamicObject> getDynamicObject(List<Long> personIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percontact");
        QFilter qFilter = new QFilter("person.id", "in", personIds);
        // The person filter is combined with QFilterUtil.getCurrentQf(), and only phone and
        // peremail are fetched for the existence checks.
        DynamicObject[] dynamicObjects = serviceHelper.query("phone,peremail", new QFilter[]{qFilter, QFilterUtil.getCurrentQf()});
        // An empty query result becomes an empty list, so callers can iterate over it directly.
        return ArrayUtils.isEmpty(dynamicObjects) ? new ArrayList<>(0) : Arrays.asList(dynamicObjects);
    }

    public List<Long> getPersonIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        List<Long> statusIds = this.getLaborrelStatus(LABORREL_ING_ID);
        // With no matching status there is nothing to filter on, so an empty list is returned
        // without querying employees, and every row then skips all contact checks.
        if (CollectionUtils.isEmpty(statusIds)) {
            return new ArrayList<>(0);
        } else {
            QFilter qFilter = new QFilter("laborrelstatus", "in", statusIds);
            DynamicObject[] dynamicObjects = serviceHelper.query("person.id,person.number", new QFilter[]{qFilter, QFilterUtil.getCurrentQf()});
            // Yields one person id per employee record; duplicates only matter to callers through
            // contains and the in filter.
            return ArrayUtils.isEmpty(dynamicObjects) ? new ArrayList<>(0) : Arrays.stream(dynamicObjects).map((dynamicObject) -> {
                return dynamicObject.getLong("person.id");
            }).collect(Collectors.toList());
        }
    }

    public List<Long> getLaborrelStatus(Long laborRelId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_laborrelstatus");
        QFilter qFilter = new QFilter("labrelstatusprd.id", "=", laborRelId);
        // Reads status records for the given id; their ids become the laborrelstatus filter in
        // getPersonIds.
        DynamicObject[] dynamicObjects = serviceHelper.query("number,name", new QFilter[]{qFilter});
        return ArrayUtils.isEmpty(dynamicObjects) ? new ArrayList<>(0) : Arrays.stream(dynamicObjects).map((dy) -> {
            return dy.getLong("id");
        }).collect(Collectors.toList());
    }
}
