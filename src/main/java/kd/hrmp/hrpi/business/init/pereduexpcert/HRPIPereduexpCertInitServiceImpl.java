/*
 * Validates and saves imported education-experience rows, each with an entry collection of
 * education certificates, into hrpi_pereduexp and hrpi_pereduexpcert. businessValidate checks each
 * input row against the batch itself, employee lookups and existing database records, and
 * accumulates one error string per row. It posts that string to every id mapped to the row in
 * idmapping. businessSave then builds only the rows InitValidateUtil.checkDateStatus accepts,
 * turns non-empty certificate entries into certificate records linked to their new education
 * record, and hands both collections to one batch save. rollbackAll and changeStatus extend the
 * parent so the certificate table follows the education table.
 */
package kd.hrmp.hrpi.business.init.pereduexpcert;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public class HRPIPereduexpCertInitServiceImpl extends HRPICommonInitService {

    private static final Log LOGGER = LogFactory.getLog(HRPIPereduexpCertInitServiceImpl.class);
    private static String EMP_NUMBER = "empnumber";
    private static String ADMISSION_DATE = "admissiondate";
    private static String GRADUTION_DATE = "gradutiondate";
    private static String GRADUATE_SCHOOL = "graduateschool";
    /**
     * Appending ".id" makes a property path that reads the id of the referenced record rather than
     * the object itself; CERT_TYPE_ID works the same way.
     */
    private static String GRADUATE_SCHOOL_ID = GRADUATE_SCHOOL + ".id";
    private static String CERT_TYPE = "certtype";
    private static String CERT_TYPE_ID = CERT_TYPE + ".id";
    private static String NUMBER = "number";

    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPereduexpCertInitServiceImpl#businessValidate start");
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Maps each input row id to the set of ids that receive that row's messages;
        // addMsgForAllId needs every row id to be present here.
        Map<Long, HashSet<Long>> midIdMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        List<String> empNumberList =
            data.stream().map(dyn -> dyn.getString(EMP_NUMBER)).collect(Collectors.toList());
        Map<String, List<DynamicObject>> combineKeyVsCertDynMap =
            this.getCombineKeyVsCertDynMap(empNumberList);
        DynamicObject[] employeeDynArr =
            HRPIEmployeeRepository.listEmpEntByNumbers("id, person, empnumber", empNumberList);
        // When several employees share a number, the merge keeps the first one returned, so
        // validation resolves a number to that employee's person.
        Map<String, Long> empNumberVsPeronIdMap =
            Arrays.stream(employeeDynArr).collect(Collectors.toMap(dyn -> dyn.getString(EMP_NUMBER),
                dyn -> dyn.getLong("person.id"), (o1, o2) -> o1));
        Collection<Long> personIdCollection = empNumberVsPeronIdMap.values();
        // Only persons resolved from the batch are queried, so the highest-degree check against
        // stored records covers no one else.
        Map<Long, Boolean> personIdVsIsHighestDegreeMap =
            this.getPersonIdVsHighestDegreeMap(personIdCollection);
        // Only rows flagged as highest degree and carrying a number are grouped, so numbers with no
        // flagged row are absent from this map rather than mapped to an empty list.
        Map<String, List<DynamicObject>> empNumberVsIsHighestDegreeMap =
            data.stream().filter(dyn -> dyn.getBoolean("ishighestdegree") && null != dyn.getString(EMP_NUMBER))
                .collect(Collectors.groupingBy(dyn -> dyn.getString(EMP_NUMBER)));
        for (DynamicObject item : data) {
            StringBuilder msg = new StringBuilder();
            Long id = (Long)item.get("id");
            // 入学日期校验
            Date admissionDate = HRDateTimeUtils.dateFormatDate(item.getDate(ADMISSION_DATE));
            // A row whose admission date lies after the current date gets an error; a date equal
            // to now passes.
            if (!HRDateTimeUtils.isBeforeOrEqualNow(admissionDate)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("入学日期必须早于当前日期。", "HRPIPereduexpCertInitServiceImpl_1", "hrmp-hrpi-business", new Object[0]));
            }
            Date graduateDate = HRDateTimeUtils.dateFormatDate(item.getDate(GRADUTION_DATE));
            // Fails only when graduation falls on an earlier day than admission, so admission and
            // graduation on the same day are accepted.
            if (HRDateTimeUtils.dayBefore(graduateDate, admissionDate)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("毕业日期必须晚于或等于入学日期。", "HRPIPereduexpCertInitServiceImpl_2", "hrmp-hrpi-business", new Object[0]));
            }
            String empNumber = item.getString(EMP_NUMBER);
            Long personId = empNumberVsPeronIdMap.get(empNumber);
            // A null or 0 person id both mean the number resolved to no person; the two
            // highest-degree checks run only for resolved persons.
            if(!Objects.isNull(personId) && !personId.equals(0L)) {
                // 同一人员仅允许有一条是否最高学历=是的教育经历
                boolean isHighestDegree = item.getBoolean("ishighestdegree");
                if(isHighestDegree) {
                    Boolean flag = personIdVsIsHighestDegreeMap.get(personId);
                    // The map holds only true values, so a missing key means the person has no
                    // stored highest-degree record.
                    if(Objects.nonNull(flag) && flag) {
                        CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("同一人员仅允许有一条“是否最高学历”=“是”的教育经历，请修改。", "HRPIPereduexpCertInitServiceImpl_4", "hrmp-hrpi-business", new Object[0]));
                    }
                }
                // 导入文件中存在多条同一工号对应的“是否最高学历”=“是”的数据
                List<DynamicObject> inputDynListForIsHighestDegree = empNumberVsIsHighestDegreeMap.get(empNumber);
                // Every flagged row of a number with two or more flagged rows gets this error, not
                // only the later ones.
                if(!CollectionUtils.isEmpty(inputDynListForIsHighestDegree) && inputDynListForIsHighestDegree.size() > 1){
                    CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("同一员工初始化多条教育经历时，仅能存在一条是否最高学历为“是”的数据，请修改。", "HRPIPereduexpCertInitServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
                }
            } else {
                // 根据工号查找不到对应的自然人
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("根据工号查找不到对应的自然人信息。", "HRPIPereduexpCertInitServiceImpl_3", "hrmp-hrpi-business", new Object[0]));
            }
            // 获取子单据（证件信息）
            DynamicObjectCollection certEntryDynCol = item.getDynamicObjectCollection("entryentity");
            // Certificate entries are checked even when no person was found; an entry without a
            // type is checked for stray values, one with a type for a stored duplicate.
            for(DynamicObject certDynEntry : certEntryDynCol){
                Object certType = certDynEntry.get(CERT_TYPE);
                if(Objects.isNull(certType)) {
                    // 验证证件字段是否有值
                    validateCertTypeMustInput(msg, certDynEntry);
                } else {
                    // 根据 员工工号 + 入学日期 + 毕业日期 + 毕业院校 + 证件类型 判断是否已存在
                    this.validateSameTypeForDB(combineKeyVsCertDynMap, msg, item,
                        certDynEntry, personId);
                }
            }
            // for all row
            this.addMsgForAllId(midIdMap, msg, id);
        }

    }

    private void addMsgForAllId(Map<Long, HashSet<Long>> midIdMap, StringBuilder msg, Long id) {
        // The same message text is posted once per mapped id, all tagged with the row id as a
        // string.
        Set<Long> midIdSet = midIdMap.get(id);
        Iterator<Long> iterator = midIdSet.iterator();

        while (iterator.hasNext()) {
            Long midId = iterator.next();
            InitValidateUtil.addMsg(this.getInitOutParam(), midId, String.valueOf(id), msg.toString());
        }
    }

    private void validateSameTypeForDB(Map<String, List<DynamicObject>> combineKeyVsCertDynMap,
                                      StringBuilder msg,
                                      DynamicObject item,
                                      DynamicObject certDynEntry,
                                      Long personId) {
        String empNumber = item.getString(EMP_NUMBER);
        Date admissionDate = HRDateTimeUtils.dateFormatDate(item.getDate(ADMISSION_DATE));
        Date graduateDate = HRDateTimeUtils.dateFormatDate(item.getDate(GRADUTION_DATE));
        long graduateSchoolId = item.getLong(GRADUATE_SCHOOL_ID);
        long certTypeId = certDynEntry.getLong(CERT_TYPE_ID);
        // This key must match getCombineKey exactly: same field order, "_" separators and
        // dateFormatDate-normalised dates, e.g. number E001, school 5, type 9 gives
        // "E001_<admission>_<graduation>_5_9"; any difference in format makes stored duplicates go
        // undetected.
        StringBuilder sb = new StringBuilder();
        sb.append(empNumber).append("_")
            .append(admissionDate).append("_")
            .append(graduateDate).append("_")
            .append(graduateSchoolId).append("_")
            .append(certTypeId);
        String combineKey = sb.toString();
        List<DynamicObject> certDynFromDB = combineKeyVsCertDynMap.get(combineKey);
        if(null != certDynFromDB && certDynFromDB.size() > 0){
            // The key starts with a person number, so records matched by key are narrowed to those
            // whose person equals the person resolved for this row (none when no person was
            // resolved) before an error is raised.
            Optional<DynamicObject> existDy = certDynFromDB.stream()
                .filter(dy -> null != personId && HRPIDynamicObjectUtil.getBasicDataValue(dy, "person") == personId.longValue())
                .findFirst();
            if(existDy.isPresent()) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该工号关联的人员存在入学日期、毕业日期和毕业院校相同的记录。",
                    "HRPIPereduexpCertInitServiceImpl_6", "hrmp-hrpi-business", new Object[0]));
            }

        }
    }

    private void validateCertTypeMustInput(StringBuilder msg, DynamicObject certDynEntry) {
        List<String> certFieldList = this.getCertFieldList();
        Boolean hasValueFlag = Boolean.FALSE;
        // The flag is never reset inside the loop, so one filled field is enough to make it true.
        for(String certField : certFieldList) {
            Object certFieldValue = certDynEntry.getDataStorage().getLocalValue(
                certDynEntry.getDynamicObjectType().getProperty(certField));
            // Multilingual text fields count as filled only when get() returns a non-empty map;
            // other fields count as filled when their locally stored value is non-null.
            if (certDynEntry.getDynamicObjectType().getProperty(certField) instanceof MuliLangTextProp) {
                if (Objects.nonNull(certDynEntry.get(certField)) && ((Map<String, String>)certDynEntry.get(certField)).size() > 0) {
                    hasValueFlag = Boolean.TRUE;
                }
            } else {
                if (Objects.nonNull(certFieldValue)) {
                    hasValueFlag = Boolean.TRUE;
                }
            }
        }
        // An entry that has no certificate type and no other filled field passes silently;
        // businessSave later skips such empty entries.
        if (hasValueFlag) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("教育证件字段有值时，证件类型必填。",
                "HRPIPereduexpCertInitServiceImpl_7", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 数据处理：将雇员新增字段的值补充完整
     *
     * @param data
     *            表头数据
     */
    @Override
    public void initData(List<DynamicObject> data) {
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", null);
    }

    /**
     * 获取证件分录中需判断是否有值的字段
     *
     * @return 证件字段的list
     */
    protected List<String> getCertFieldList() {
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add(NUMBER);
        fieldList.add("isauthenticated");
        fieldList.add("authcertnumber");
        fieldList.add("certdescription");
        return fieldList;
    }

    /**
     * 取证件表员工工号 + 入学日期 + 毕业日期 + 毕业院校 + 证件类型数据
     */
    private Map<String, List<DynamicObject>> getCombineKeyVsCertDynMap(List<String> empNumberList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        // Stored certificates are selected by their person's number against the batch's employee
        // numbers, combined with QFilterUtil.getCurrentQf().
        QFilter numberFilter = new QFilter("person.number", "in", empNumberList);
        numberFilter.and(QFilterUtil.getCurrentQf());
        DynamicObject[] certDynArr =
            helper.query("id, number, person, pereduexp, certtype", new QFilter[] {numberFilter});
        // Records sharing a key are merged into one list; the first value is a new ArrayList from
        // Lists.newArrayList, so addAll on it is allowed.
        Map<String, List<DynamicObject>> combineKeyVsCertDynMap =
            Arrays.stream(certDynArr).collect(Collectors.toMap(dyn -> this.getCombineKey(dyn),
                dyn -> Lists.newArrayList(dyn), (o1, o2) -> {
                    o1.addAll(o2);
                    return o1;
                }));
        return combineKeyVsCertDynMap;
    }

    private String getCombineKey(DynamicObject dyn) {
        StringBuilder sb = new StringBuilder();
        // If reading any field throws, the error is logged and the empty builder is returned, so
        // the record is grouped under an empty key that the keys built in validateSameTypeForDB,
        // which always contain "_" separators, never match.
        try {
            String number = dyn.getString("person.number");
            Date admissionDate =
                HRDateTimeUtils.dateFormatDate(dyn.getDate("pereduexp." + ADMISSION_DATE));
            Date graduationDate =
                HRDateTimeUtils.dateFormatDate(dyn.getDate("pereduexp." + GRADUTION_DATE));
            Long graduateSchoolId = dyn.getLong("pereduexp." + GRADUATE_SCHOOL_ID);
            Long certTypeId = dyn.getLong(CERT_TYPE_ID);
            sb.append(number).append("_").append(admissionDate).append("_")
                .append(graduationDate).append("_").append(graduateSchoolId).append("_")
                .append(certTypeId);
        } catch (Exception ex) {
            LOGGER.error("getCombineKey error!", ex);
        }
        return sb.toString();
    }

    /**
     * 获取所有的教育经历中是否最高学历=是的数据，key为人员id，value为 true
     * @param personIdCollection 当前导入文件中员工对应的人员Id
     * @return Map<Long, Boolean>
     */
    private Map<Long, Boolean> getPersonIdVsHighestDegreeMap(Collection<Long> personIdCollection) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexp");
        QFilter personIdFilter = new QFilter("person", "in", personIdCollection);
        DynamicObject[] pereduExpDynArr = helper.query("id, person, ishighestdegree", new QFilter[] {personIdFilter});
        // A person appears only if at least one of their stored records is flagged as highest
        // degree.
        Map<Long, Boolean> personIdVsIsHighestDegreeMap = Maps.newHashMapWithExpectedSize(pereduExpDynArr.length);
        for(DynamicObject pereduExpDyn : pereduExpDynArr) {
            long personIdFromPereduExpDyn = pereduExpDyn.getLong("person.id");
            boolean isHighestDegree = pereduExpDyn.getBoolean("ishighestdegree");
            if(isHighestDegree) {
                personIdVsIsHighestDegreeMap.put(personIdFromPereduExpDyn, true);
            }
        }
        return personIdVsIsHighestDegreeMap;
    }

    /**
     * 初始化（导入）数据入库操作
     *
     * @param map
     *            前台传递来的参数
     * @param dysMap
     *            绑定到data上的数据
     * @return boolean 没有可保存的数据时为true，否则为批量保存的结果
     */
    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        DynamicObjectType pereduexpType =
            EntityMetadataCache.getDataEntityType("hrpi_pereduexp");
        DynamicObjectCollection pereduexpCollection =
            new DynamicObjectCollection(pereduexpType, null);
        Map<Long, InitOutMessage> outMessageMap = this.getInitOutParam().getData();
        List<String> empNumberList =
            data.stream().map(dyn -> dyn.getString(EMP_NUMBER)).collect(Collectors.toList());
        DynamicObject[] employeeDynArr = HRPIEmployeeRepository.listEmployeeByNumbers(
            "id, person, empnumber, laborrelstatus",
            empNumberList);
        Map<String, List<DynamicObject>> empNumberVsEmployeeDynListMap =
            Arrays.stream(employeeDynArr).collect(
                Collectors.groupingBy(dyn -> dyn.getString(EMP_NUMBER)));
        DynamicObjectType pereduexpCertType =
            EntityMetadataCache.getDataEntityType("hrpi_pereduexpcert");
        // The import field list is taken from the education-record type and drives which values
        // buildDy copies from each input row.
        String[] needImpPros = this.getImportFields(pereduexpType);
        DynamicObjectCollection pereduexpCertCollection =
            new DynamicObjectCollection(pereduexpCertType, null);
        // One id is reserved for every entry row of every input row; skipped rows and empty
        // entries consume none, so idCount never passes the array length and some ids may stay
        // unused.
        Integer entryEntityCount = this.getEntryEntityCount(data);
        long[] longIds = ORM.create().genLongIds("hrpi_pereduexpcert", entryEntityCount);
        int idCount = 0;
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            // Rows that failed validation are skipped here, using the messages collected in the
            // init output and the idmapping of the row.
            if (InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                DynamicObject pereduExpNewDy =
                    CommonServiceUtil.buildDy(pereduexpType, data.get(i), needImpPros);
                pereduExpNewDy.set("initbatch", this.getInitInParam().getBatchNumber());
                DynamicObjectCollection certDynCol = item.getDynamicObjectCollection("entryentity");
                // Save resolves the person with getPersonId, which may pick a different employee
                // than the first-wins mapping used during validation when one number has several
                // employees.
                Long personId = getPersonId(empNumberVsEmployeeDynListMap, item);
                pereduExpNewDy.set("isoverseas", item.get("isoverseas"));
                pereduExpNewDy.set("person", personId);
                for (DynamicObject certDyn : certDynCol) {
                    // Entries with no filled field, certificate type included, produce no
                    // certificate record.
                    Boolean hasValue = this.isEntryHasValue(certDyn);
                    if (!hasValue) {
                        continue;
                    }
                    DynamicObject newCertDy = (DynamicObject) pereduexpCertType.createInstance();
                    InitValidateUtil.wrapCommonFieldInit(newCertDy);
                    newCertDy.set("id", longIds[idCount++]);
                    // The link reads the id back from the education object just built, so buildDy
                    // must have set that id before this line.
                    newCertDy.set("pereduexp", pereduExpNewDy.getLong("id"));
                    newCertDy.set(NUMBER, certDyn.get(NUMBER));
                    newCertDy.set("person", personId);
                    newCertDy.set(CERT_TYPE, certDyn.get(CERT_TYPE));
                    newCertDy.set("authcertnumber", certDyn.get("authcertnumber"));
                    newCertDy.set("isauthenticated", certDyn.get("isauthenticated"));
                    // The input entry's certdescription is stored in the certificate's description
                    // field.
                    newCertDy.set("description", certDyn.get("certdescription"));
                    newCertDy.set("businessstatus", "1");
                    newCertDy.set("initbatch", this.getInitInParam().getBatchNumber());
                    pereduexpCertCollection.add(newCertDy);
                }
                pereduexpCollection.add(pereduExpNewDy);
            }
        }
        // Certificates are saved only together with their education records; when no row passed,
        // nothing is saved and true is returned.
        if (!CollectionUtils.isEmpty(pereduexpCollection)) {
            Map<String, Object> paramMap =
                buildDatasByCollection(pereduexpCollection, pereduexpCertCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            // The result of the batch save is read from its "success" entry.
            return (Boolean) result.get("success");
        }
        return true;
    }

    private Long getPersonId(
        Map<String, List<DynamicObject>> empNumberVsEmployeeDynListMap,
        DynamicObject item) {
        String empNumber = item.getString(EMP_NUMBER);
        // Stays 0 when the number matches no employee, and that 0 is then set as the person on
        // both records.
        Long personId = 0L;
        // 根据在离职状态，优先取在职的人员id，否则取第一条
        List<DynamicObject> employeeDynList = empNumberVsEmployeeDynListMap.get(empNumber);
        if (!CollectionUtils.isEmpty(employeeDynList)) {
            // Picks the first employee whose laborrelstatus id is 1020; otherwise the first
            // employee returned by the query for that number is used.
            DynamicObject employeeDyn = employeeDynList.stream()
                .filter(dyn -> dyn.getLong("laborrelstatus.id") == 1020L).findFirst()
                .orElse(null);
            if (Objects.nonNull(employeeDyn)) {
                personId = employeeDyn.getLong("person.id");
            } else {
                personId = employeeDynList.get(0).getLong("person.id");
            }
        }
        return personId;
    }

    private Boolean isEntryHasValue(DynamicObject certDyn) {
        List<String> certFieldList = this.getCertFieldList();
        // Unlike validateCertTypeMustInput, the certificate type itself also counts, so an entry
        // with only a type is kept.
        certFieldList.add(CERT_TYPE);
        Boolean hasValueFlag = Boolean.FALSE;
        for(String certField : certFieldList) {
            Object certFieldValue = certDyn.getDataStorage().getLocalValue(
                certDyn.getDynamicObjectType().getProperty(certField));
            if (certDyn.getDynamicObjectType().getProperty(certField) instanceof MuliLangTextProp) {
                if (Objects.nonNull(certDyn.get(certField)) && ((Map<String, String>)certDyn.get(certField)).size() > 0) {
                    hasValueFlag = Boolean.TRUE;
                }
            } else {
                if (Objects.nonNull(certFieldValue)) {
                    hasValueFlag = Boolean.TRUE;
                }
            }
        }
        return hasValueFlag;
    }

    private Integer getEntryEntityCount(List<DynamicObject> data) {
        // Only the total size is used; the entries are collected just to count them across all
        // input rows.
        List<DynamicObject> countDynList = Lists.newArrayListWithExpectedSize(data.size());
        for (DynamicObject item : data) {
            countDynList.addAll(item.getDynamicObjectCollection("entryentity"));
        }
        return countDynList.size();
    }

    @Override
    protected void rollbackAll() {
        // The parent rollback handles the main table; the certificate table written by
        // businessSave is rolled back here as well.
        super.rollbackAll();
        rollbackOtherTableAll("hrpi_pereduexpcert");
    }

    @Override
    public void changeStatus() {
        // Keeps the certificate table's status in step with the main table after the parent
        // changes its status.
        super.changeStatus();
        changeOtherTableStatus("hrpi_pereduexpcert");
    }

}
