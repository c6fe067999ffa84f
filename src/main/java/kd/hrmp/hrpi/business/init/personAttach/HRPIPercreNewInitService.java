/*
 * Validates imported credential rows before they are saved, and fills in the identity and major
 * flags on the records that are built from them. Validation first finds which import persons are
 * currently employed. It then loads existing credentials that share the imported numbers, and the
 * major credentials those persons already hold. Each row is checked for dates and ID-card format,
 * for clashes with stored credentials, for duplicates within the batch, and for the single-major
 * rule. Errors are attached per row through addErrorMsg, so one row can collect several messages.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

/**
 * hrpi_percre(证件信息)新数据初始化
 */
public class HRPIPercreNewInitService extends HRPIPersonAttachCommonInitService {

    private final static Log LOGGER = LogFactory.getLog(HRPIPersonAttachCommonInitService.class);

    private static final String IS_MAJOR = "ismajor";
    /**
     * 居民身份证 id
     */
    private static final Long RESIDENT_ID_CARD_ID = 1010L;
    /**
     * 在职 status1010
     */
    private static final Long LABORREL_ING_ID = 1010L;
    /**
     * 离职 status1020
     */
    private static final Long LABORREL_END_ID = 1020L;

    @Override
    protected void customerBusinessValidate(Map<String, Object> context, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPercreNewInitService#customerBusinessValidate");
        // The same data list is read several times below: grouped by number, grouped by person id,
        // and walked once for the checks.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");

        // Every row falls into its own number group, so a lookup by a row's number in checkNumber
        // never returns null.
        Map<String, List<DynamicObject>> empDataMap = data.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
        List<Long> personIds = new ArrayList<>(data.size());
        List<String> numberList = new ArrayList<>(data.size());
        data.forEach(dy -> {
            personIds.add(dy.getLong("person.id"));
            numberList.add(dy.getString("number"));
        });
        // Only the persons returned here count as employed; every other import person is treated
        // as having left. That split changes how keys are built in getKey.
        List<Long> ids = getPersonIds(personIds, LABORREL_ING_ID);

        Tuple<Map<String, List<Long>>, List<Long>> tuple = getPercreMap(numberList, LABORREL_ING_ID);
        // 不在职员工 再判断离职员工信息里是否存在
        Tuple<Map<String, List<Long>>, List<Long>> QuitTuple = getPercreMap(numberList, LABORREL_END_ID);
        Map<String, List<Long>> percreMap = tuple.item1;
        List<Long> percrePerson = tuple.item2;
        List<Long> QuitPercrePerson = QuitTuple.item2;
        // Holds the stored, active major credentials of the import persons, looked up by person
        // number in checkGroup.
        Map<String, DynamicObject> majorPercre = getMajorPercre(personIds);
        // 根据人员id 分组 导入数据
        Map<String, List<DynamicObject>> groupMap = CommonServiceUtil.getGroup("person.id", data);
        // 1.证件种类是居民身份证，且在职员工的证件种类，证件号码重复不允许导入
        // 2.证件类型与证件号码重复不允许导入
        data.forEach(dy -> {
            // 1.时间判断
            checkOtherThing(dy);
            // An employed row is compared with employed holders of the same key, and a departed
            // row with departed holders.
            if (!isQuit(dy,ids)){
                 checkIsHavePercre(percreMap,dy,percrePerson,ids);
            }else {
                checkIsHavePercre(percreMap,dy,QuitPercrePerson,ids);
            }
            // 在职员工 证件类型、证件号码重复只要等同哪一个都不能导入
            checkNumber(dy,ids,empDataMap);
            checkGroup(dy,groupMap,majorPercre);
        });

    }

    /**
     * 存入 补充变化信息
     */
    @Override
    protected void cusDynamicObject(DynamicObject sourceDy,DynamicObject newDy) {
        LOGGER.info("HRPIPercreNewInitService#cusDynamicObject");
        // The credentials-type lookup below runs a query on every call, even when the early return
        // then skips its result.
        super.cusDynamicObject(sourceDy, newDy);
        Map<String, String> percreTepyMap = getPercreTepyMap();
        // 补充 证件类别中是否是身份证件
        if(newDy.getString("isidentity") != null){
            LOGGER.info("HRPIPercreNewInitService#cusDynamicObject isidentity is not null {}",newDy.getString("isidentity"));
            // When isidentity is already set, the method returns here, so ismajor is not written
            // in that case either.
            return;
        }
        // A type counts as an identity document only if its stored flag reads "true"; an unknown
        // or disabled type yields "0".
        String isidentity = HRStringUtils.equals("true",percreTepyMap.get(sourceDy.getString("credentialstype.number"))) ? "1" : "0";
        LOGGER.info("HRPIPercreNewInitService#cusDynamicObject isidentity is{}",isidentity);
        newDy.set("isidentity", isidentity);
        String ismajor = sourceDy.getBoolean(IS_MAJOR) ? "1" : "0";
        newDy.set(IS_MAJOR, ismajor);
    }

    /**
     * 若是在职人员 证件号码不能重复
     */
    private void checkNumber(DynamicObject item,List<Long> ids,Map<String,List<DynamicObject>> empDataMap){
        if (!isQuit(item,ids)){
            // This loop checks for a duplicate within the batch, which the database lookup cannot
            // see. A match needs the same number, the same credentials type, a different row id,
            // and the other row's person employed. For example, two employed people importing the
            // same ID-card number both get the error, because each row finds the other.
            for (DynamicObject object : empDataMap.get(item.getString("number"))) {
                if (item.getString("number").equals(object.getString("number"))
                        && item.getDynamicObject("credentialstype").equals(object.getDynamicObject("credentialstype"))
                        && item.getLong("id") != object.getLong("id")) {
                    if (ids.contains(object.getLong("person.id"))){
                        addErrorMsg(item,ResManager.loadKDString("在职员工证件类型,证件号码重复不允许导入。","HRPIPercreNewInitService_1", "hrmp-hrpi-business", new Object[0]));
                    }
                }
            }
        }

    }

    private boolean isQuit(DynamicObject item,List<Long> ids){
        // Anyone missing from the employed list counts as departed, including persons with no
        // current employee record.
        return !ids.contains(item.getLong("person.id"));
    }

    private void checkOtherThing(DynamicObject item){
        Date birthday = item.getDate("birthday");
        // A date equal to today is also rejected, because a compare result of zero fails the
        // check.
        if (birthday != null && DateUtil.compareDate(birthday, new Date()) >= 0) {
            addErrorMsg(item, ResManager.loadKDString("出生日期应早于当前日期。", "HRPIPercreNewInitService_2", "hrmp-hrpi-business", new Object[0]));
        }
        Date issuedate = item.getDate("issuedate");
        if (issuedate != null && DateUtil.compareDate(issuedate, new Date()) >= 0) {
            this.addErrorMsg(item, ResManager.loadKDString("证件签发日期应早于当前日期。", "HRPIPercreNewInitService_3", "hrmp-hrpi-business", new Object[0]));
        }

        Date expirationdate = item.getDate("expirationdate");
        String extDateStr = ResManager.loadKDString("证件有效期至应晚于证件签发日期。", "HRPIPercreNewInitService_4", "hrmp-hrpi-business",new Object[0]);
        // The expiry check runs only when both dates are present. An expiry that is not after the
        // issue date is rejected, assuming dayBefore means strictly earlier.
        if(!Objects.isNull(issuedate) && !Objects.isNull(expirationdate) && !HRDateTimeUtils.dayBefore(issuedate, expirationdate)){
            addErrorMsg(item,extDateStr);
        }

        // The national ID-card format check applies only to credentials type id 1010, with region
        // code CN01.
        if (RESIDENT_ID_CARD_ID.equals(item.getLong("credentialstype.id"))) {
            boolean flag = CommonServiceUtil.validIdentityCardNo(null, "CN01", item.getString("number"));
            if (!flag) {
                addErrorMsg(item, ResManager.loadKDString("证件号码格式不正确。", "HRPIPercreNewInitService_5", "hrmp-hrpi-business", new Object[0]));
            }
        }
    }

    /**
     * 获取符合laborRelId 类型的 数据
     */
    public List<Long> getPersonIds(List<Long> personIds,Long laborRelId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        List<Long> statusIds = getLaborrelStatus(laborRelId);
        // If no status belongs to the requested period, an empty list is returned before any
        // employee query is made.
        if (CollectionUtils.isEmpty(statusIds)) {
            return new ArrayList<>(0);
        }
        QFilter qFilter = new QFilter("laborrelstatus", QCP.in, statusIds);
        QFilter personFilter = new QFilter("person.id", QCP.in,personIds);
        // The persons are restricted to those whose current employee record has one of the
        // period's statuses. The result can repeat a person who has several matching records.
        DynamicObject[] dynamicObjects = serviceHelper.query("person.id,person.number", new QFilter[]{qFilter,personFilter,QFilterUtil.getCurrentQf()});
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("person.id")).collect(Collectors.toList());
    }

    public List<Long> getLaborrelStatus(Long laborRelId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_laborrelstatus");
        // This collects every labour-relation status that belongs to the given status period, so
        // one period can map to many statuses.
        QFilter qFilter = new QFilter("labrelstatusprd.id", QCP.equals, laborRelId);
        DynamicObject[] dynamicObjects = serviceHelper.query("number,name", new QFilter[]{qFilter});
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(dynamicObjects).map(dy ->dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Loads stored credentials whose number appears in the import. Each one is keyed with getKey
     * by its own holder's labour status, employed or not, and its holder ids are collected. The
     * returned list keeps only those holders whose status falls in laborRelId's period.
     */
    public Tuple<Map<String, List<Long>>, List<Long>> getPercreMap(List<String> percreNumbers, Long laborRelId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percre");
        // The match is by number only; the credentials type is compared later, through the key.
        QFilter qFilter = new QFilter("number", QCP.in, percreNumbers);
        DynamicObject[] dynamicObjects = serviceHelper.query("credentialstype.number,person.id,person.number,number", new QFilter[]{qFilter, QFilterUtil.getCurrentQf()});
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return new Tuple<>(Maps.newHashMapWithExpectedSize(0), new ArrayList<>(0));
        }
        List<Long> personIds = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        List<Long> employedHolders = getPersonIds(personIds, LABORREL_ING_ID);
        Map<String, List<Long>> map = new HashMap<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy -> setPercreMap(map, dy, employedHolders));

        List<Long> personIdList = LABORREL_ING_ID.equals(laborRelId) ? employedHolders : getPersonIds(personIds, laborRelId);
        return new Tuple<>(map, personIdList);
    }

    /**
     * Groups holder person ids under each key. A list that already exists is appended to, so
     * several holders of one key are all kept.
     */
    private void setPercreMap(Map<String, List<Long>> map, DynamicObject dy,List<Long> ids) {
        String keyStr = getKey(dy,ids);
        List<Long> holderIds = map.get(keyStr);
        if (CollectionUtils.isEmpty(holderIds)) {
            holderIds = new ArrayList<>(1);
            map.put(getKey(dy,ids), holderIds);
        }
        holderIds.add(dy.getLong("person.id"));
    }

    /**
     * 1、若是在职人员 证件号码不能跟档案冲突，同时不能数据库冲突。
     * 2、档案新增时，若是离职，需要和档案中的number来进行拼接。
     */
    public String getKey(DynamicObject dy,List<Long> ids){
        // The key is number_type. For example, a row with number 123 and type code A becomes
        // "123_A" for an employed person. For someone not in the employed list it is given (the
        // batch's for an import row, the holders' for a stored one) it becomes "123_A_" followed by
        // the person number, so a departed person only clashes with their own stored records.
        StringBuilder keyString = new StringBuilder();
        keyString.append(dy.getString("number")).append('_').append(dy.getString("credentialstype.number"));
        if (isQuit(dy,ids)){
            keyString.append('_').append(dy.getString("person.number"));
        }
        return keyString.toString();
    }

    public void checkIsHavePercre(Map<String, List<Long>> percreMap, DynamicObject item, List<Long> personIds,List<Long> ids) {
        String strKey = getKey(item,ids);
        List<Long> holderIds = percreMap.get(strKey);
        // With no stored credential under the key, or no holder in the wanted labour status, there
        // is nothing to clash with.
        if (CollectionUtils.isEmpty(holderIds) || CollectionUtils.isEmpty(personIds)) {
            return;
        }
        // It is an error if any stored holder of this key is among the persons with the wanted
        // status.
        boolean flag = holderIds.stream().anyMatch(personIds::contains);
        if (flag) {
            addErrorMsg(item, ResManager.loadKDString("系统中已存在相同的证件信息。", "HRPIPercreNewInitService_6", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 获取人员已有的主证件
     */
    public Map<String, DynamicObject> getMajorPercre(List<Long> personIds){
        QFilter qFilter = new QFilter("person", QCP.in, personIds);
        // Only records flagged major and with data status 1 count as existing major credentials.
        qFilter.and(new QFilter(IS_MAJOR, QCP.equals, "1"));
        qFilter.and(new QFilter("datastatus", QCP.equals, "1"));
        return CommonServiceUtil.getInfo(qFilter,"person","person.number","hrpi_percre");
    }

    /**
     *  1、若已存在主证件，不能在根据导入文件生成主证件。
     *  2、使用导入模板文件，分别导入一组证件信息，如果存在2条是主证件标识为是，则提示不允许导入
     */
    private void checkGroup(DynamicObject item,Map<String, List<DynamicObject>> groupMap,Map<String, DynamicObject> majorPercre){
        DynamicObject major = majorPercre.get(item.getString("person.number"));
        // This check runs first and returns, so a row flagged here is not also checked against the
        // batch.
        if (Objects.nonNull(major) && item.getBoolean(IS_MAJOR)){
            addErrorMsg(item, ResManager.loadKDString("该员工在系统中已存在主证件。", "HRPIPercreNewInitService_7", "hrmp-hrpi-business", new Object[0]));
            return;
        }
        List<DynamicObject> list = groupMap.get(item.getString("person.id"));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Major rows are counted among all of this person's import rows. For example, if three
        // rows carry two majors, both major rows get the error and the non-major row does not.
        long count = list.stream().filter(dy -> dy.getBoolean(IS_MAJOR)).count();
        if (count > 1 && item.getBoolean(IS_MAJOR)){
            addErrorMsg(item, ResManager.loadKDString("员工应有且只有一个主证件。", "HRPIPercreNewInitService_0", "hrmp-hrpi-business", new Object[0]));
        }
    }

    private Map<String, String> getPercreTepyMap() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_credentialstype");
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects = serviceHelper.query("number,isidentity", new QFilter[]{qFilter});
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // Credentials types are mapped from number to isidentity. When two enabled types share a
        // number, the later one wins.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("isidentity"), (v1, v2) -> v2));
    }

}
