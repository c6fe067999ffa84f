/*
 * Validates and saves an import batch of education-experience rows, each carrying certificate
 * entries under "entryentity". Validation first loads, once for the whole batch, the stored
 * certificate records for the batch's employee numbers and the stored highest-degree flags for the
 * batch's persons. It then checks each row's dates, school, school-system length, person,
 * highest-degree uniqueness and every certificate entry. Saving reserves one id per certificate
 * entry and turns each row that passes its status check into one hrpi_pereduexp record plus one
 * hrpi_pereduexpcert record per non-empty entry. Both collections go to a single batch save, and
 * rollback and status changes also cover the certificate table.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * HRPI-信息初始化引入服务类-人员信息-教育经历
 */
public class HRPIPereduexpCertNewInitService extends HRPIPersonAttachCommonInitService {
    private static final Log LOGGER = LogFactory.getLog(HRPIPereduexpCertNewInitService.class);
    private static String EMP_NUMBER = "empnumber";
    private static String ADMISSION_DATE = "admissiondate";
    private static String GRADUTION_DATE = "gradutiondate";
    private static String GRADUATE_SCHOOL = "graduateschool";
    private static String GRADUATE_SCHOOL_ID = "graduateschool.id";
    private static String CERT_TYPE = "certtype";
    private static String CERT_TYPE_ID = "certtype.id";
    private static String NUMBER = "number";
    /**
     * Index of the next unused id in longIds, advanced once for each certificate record built in
     * businessSave.
     */
    private int idCount = 0;

    /**
     * Ids reserved in hrpi_pereduexpcert by beforeBusinessSave; they must be filled before
     * businessSave builds any certificate record.
     */
    private long[] longIds;

    public HRPIPereduexpCertNewInitService() {
        // Set here and again at the start of validation, so the inherited field holds "empnumber"
        // whichever runs first.
        NUMBER_FIELD = "empnumber";
    }

    /**
     * Errors are recorded per row through addErrorMsg rather than thrown, so every row is checked
     * and one row can collect several messages.
     */
    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPereduexpCertNewInitService#customerBusinessValidate");
        NUMBER_FIELD = "empnumber";
        LOGGER.info("HRPIPereduexpCertNewInitService#customerBusinessValidate start");
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");

        // 收集工号
        List<String> empNumberList = data.stream()
            .map(dyn -> dyn.getString(EMP_NUMBER))
            .collect(Collectors.toList());

        // 查询已入库的教育证件
        Map<String, List<DynamicObject>> combineKeyVsCertDynMap = this.getCombineKeyVsCertDynMap(empNumberList);

        // 查询入库的教育经历是否是最高学历
        Collection<Long> personIdCollection = data.stream()
            .map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "person"))
            .collect(Collectors.toList());
        // Only persons who already have a stored highest-degree experience appear in this map,
        // always with value true; a missing key means none is stored.
        Map<Long, Boolean> personIdVsIsHighestDegreeMap = this.getPersonIdVsHighestDegreeMap(personIdCollection);

        // Groups only the imported rows flagged as highest degree, by person id; a person with two
        // flagged rows maps to a list of size 2, and both rows later get the error.
        Map<Long, List<DynamicObject>> personVsIsHighestDegreeMap = data.stream()
            .filter(dyn -> dyn.getBoolean("ishighestdegree"))
            .collect(Collectors.groupingBy(dyn -> HRPIDynamicObjectUtil.getBasicDataValue(dyn, "person")));

        for (DynamicObject item : data) {
            StringBuilder msg = new StringBuilder();
            // 入学日期必须早于等于当前日期
            Date admissionDate = HRDateTimeUtils.dateFormatDate(item.getDate(ADMISSION_DATE));
            // The date normalized by dateFormatDate is reused for the graduation check below, so
            // both checks compare the same value.
            if (!HRDateTimeUtils.isBeforeOrEqualNow(admissionDate)) {
                this.addErrorMsg(item,
                        ResManager.loadKDString("入学日期必须早于等于当前日期。", "HRPIPereduexpCertNewInitService_1", "hrmp-hrpi-business", new Object[0]));
            }

            // 毕业日期必须晚于等于入学日期
            Date graduateDate = HRDateTimeUtils.dateFormatDate(item.getDate(GRADUTION_DATE));
            // Equal dates pass; the row is rejected only when dayBefore reports graduation earlier
            // than admission.
            if (HRDateTimeUtils.dayBefore(graduateDate, admissionDate)) {
                this.addErrorMsg(item,
                        ResManager.loadKDString("毕业日期必须晚于等于入学日期。", "HRPIPereduexpCertNewInitService_2", "hrmp-hrpi-business", new Object[0]));
            }

            // 毕业院校等于其他院校时，其他院校值不能为空。提示，毕业院校等于其他院校时，其他院校值不能为空。
            DynamicObject graduateSchool = item.getDynamicObject(GRADUATE_SCHOOL);
            // The school's name, null when no school is given, is compared to the localized
            // "other school" text; the row fails only when schoolrecord is also null.
            String schoolName = null == graduateSchool ? null : graduateSchool.getString("name");
            String otherSchool = ResManager.loadKDString("其他院校", "HRPIPereduexpCertNewInitService_9", "hrmp-hrpi-business", new Object[0]);
            if (otherSchool.equals(schoolName) && item.getString("schoolrecord") == null) {
                this.addErrorMsg(item,
                        ResManager
                                .loadKDString("毕业院校等于其他院校时，其他院校值不能为空。", "HRPIPereduexpCertNewInitService_8", "hrmp-hrpi-business", new Object[0]));
            }

            // 学制（年）需要非负数
            BigDecimal schoolSystem = item.getBigDecimal("schoolsystem");
            // An empty school system passes; for example -1 fails while 0 passes.
            if (!HRObjectUtils.isEmpty(schoolSystem) && schoolSystem.compareTo(BigDecimal.valueOf(0L)) < 0L) {
                this.addErrorMsg(item,
                        ResManager.loadKDString("学制（年）需要应为非负数字。", "HRPIPereduexpCertNewInitService_7", "hrmp-hrpi-business", new Object[0]));
            }

            // 是否有该员工
            Long personId = HRPIDynamicObjectUtil.getBasicDataValue(item, "person");
            // A null or 0 person id means the employee number resolved to no person, and the
            // highest-degree checks are skipped for that row.
            if (Objects.isNull(personId) || personId.equals(0L)) {
                this.addErrorMsg(item,
                        ResManager
                                .loadKDString("根据工号查找不到对应的自然人信息。", "HRPIPereduexpCertNewInitService_3", "hrmp-hrpi-business", new Object[0]));
            } else {
                // 是否有最高学历标识，只能判断已入库的数据
                boolean isHighestDegree = item.getBoolean("ishighestdegree");
                if (isHighestDegree) {
                    // Compares against stored records only: a flagged row is rejected if its
                    // person already has any stored highest-degree experience.
                    Boolean flag = personIdVsIsHighestDegreeMap.get(personId);
                    if (Objects.nonNull(flag) && flag) {
                        this.addErrorMsg(item,
                                ResManager.loadKDString("该人员下已有最高学历教育经历，请修改。", "HRPIPereduexpCertNewInitService_4", "hrmp-hrpi-business", new Object[0]));
                    }
                }

                // 是否初始化多条最高学历教育经历
                List<DynamicObject> inputDynListForIsHighestDegree = personVsIsHighestDegreeMap.get(personId);
                // Counts flagged rows within this batch, which the stored-data check above cannot
                // see.
                if (!CollectionUtils.isEmpty(inputDynListForIsHighestDegree) && inputDynListForIsHighestDegree.size() > 1) {
                    this.addErrorMsg(item,
                            ResManager.loadKDString("该人员请勿初始化多条有最高学历教育经历，请修改。", "HRPIPereduexpCertNewInitService_5", "hrmp-hrpi-business",
                                    new Object[0]));
                }
            }

            // 获取证书明细分录
            DynamicObjectCollection certEntryDynCol = item.getDynamicObjectCollection("entryentity");
            // Each entry is checked on its own: without a certificate type, any other filled
            // certificate field is an error; with a type, the entry is looked up for a stored
            // duplicate.
            for (DynamicObject certDynEntry : certEntryDynCol) {
                // 教育证件字段有值时，证件类型必填 提示：教育证件字段有值时，证件类型必填。
                Object certType = certDynEntry.get(CERT_TYPE);

                if (Objects.isNull(certType)) {
                    this.validateCertTypeMustInput(item, certDynEntry);
                } else {
                    this.validateSameTypeForDB(combineKeyVsCertDynMap, msg, item, certDynEntry, personId);
                }
            }
        }
    }

    /**
     * 按证件分录总数预先生成证件记录id
     */
    @Override
    protected void beforeBusinessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPereduexpCertNewInitService#beforeBusinessSave");
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Counts every entry of every row, empty or not and whatever the row's status, so the
        // count is an upper bound on the records built; rows with 2, 0 and 1 entries reserve 3
        // ids.
        Integer entryEntityCount = this.getEntryEntityCount(data);
        this.longIds = ORM.create().genLongIds("hrpi_pereduexpcert", entryEntityCount);
        this.idCount = 0;
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPereduexpCertNewInitService#businessSave");
        // Ids are reserved at the start of every save call, before any certificate record takes
        // one.
        this.beforeBusinessSave(map, dysMap);
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Status map that checkDateStatus reads, keyed by the middle-table ids the row maps to, to
        // decide which rows are saved.
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = this.getInitOutParam().getData();
        DynamicObjectType attachType = EntityMetadataCache.getDataEntityType("hrpi_pereduexp");
        DynamicObjectType pereduexpCertType = EntityMetadataCache.getDataEntityType("hrpi_pereduexpcert");
        final DynamicObjectCollection personAttachCollection = new DynamicObjectCollection(attachType, null);
        final DynamicObjectCollection pereduexpCertCollection = new DynamicObjectCollection(pereduexpCertType, null);

        final String[] needImpPros = this.getImportFields(attachType);
        data.forEach(tempDy -> {
            // 一条导入的数据生成一条教育经历
            DynamicObject personAttach = CommonServiceUtil.buildDy(attachType, tempDy, needImpPros);
            // The experience is built and customized before the status check; a row that fails the
            // check is dropped with neither its experience nor its certificate records.
            this.cusDynamicObject(tempDy, personAttach);

            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, tempDy)) {
                return;
            }
            DynamicObjectCollection certDynCol = tempDy.getDynamicObjectCollection("entryentity");

            // 一条导入的数据生成一条教育经历的多条证件类型记录
            personAttach.set("isoverseas", tempDy.get("isoverseas"));
            // The same resolved person id is written to each certificate record below, so the
            // experience and its certificates point at one person.
            personAttach.set("person", tempDy.getLong("person.id"));
            for (DynamicObject certDyn : certDynCol) {

                // Entries with no certificate field and no type filled are skipped and take no id.
                Boolean hasValue = this.isEntryHasValue(certDyn);
                if (!hasValue) {
                    continue;
                }

                DynamicObject newCertDy = (DynamicObject) pereduexpCertType.createInstance();
                InitValidateUtil.wrapCommonFieldInit(newCertDy);

                // Takes the next reserved id in order.
                newCertDy.set("id", this.longIds[this.idCount++]);
                // Links the certificate to its experience by the experience's id, so that id must
                // already be set on personAttach when this runs.
                newCertDy.set("pereduexp", personAttach.getLong("id"));
                newCertDy.set("number", certDyn.get("number"));
                newCertDy.set("person", tempDy.getLong("person.id"));
                newCertDy.set(CERT_TYPE, certDyn.get(CERT_TYPE));

                newCertDy.set("authcertnumber", certDyn.get("authcertnumber"));
                newCertDy.set("isauthenticated", certDyn.get("isauthenticated"));
                // 证件描述要求导入模板时 为证件描述 实际入库为 描述
                newCertDy.set("description", certDyn.get("certdescription"));
                // Every certificate record gets the same fixed status and the current batch
                // number.
                newCertDy.set("businessstatus", "1");
                newCertDy.set("initbatch", this.getInitInParam().getBatchNumber());
                pereduexpCertCollection.add(newCertDy);
            }

            personAttachCollection.add(personAttach);
        });

        // With no experience records nothing is saved and true is returned; otherwise the result
        // is the "success" flag of the single batch save of both collections.
        if (!CollectionUtils.isEmpty(personAttachCollection)) {
            Map<String, Object> paramMap = this.buildDatasByCollection(personAttachCollection, pereduexpCertCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }

    /**
     * 工号_入学日期_毕业日期_毕业院校_证件类型 转换成这样的key 再去数据库查询是否存在相同的key数据
     */
    private Map<String, List<DynamicObject>> getCombineKeyVsCertDynMap(List<String> empNumberList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        QFilter numberFilter = new QFilter("person.number", "in", empNumberList);
        numberFilter.and(QFilterUtil.getCurrentQf());
        // Loads the stored certificate records of all persons whose number is in the batch,
        // narrowed by QFilterUtil.getCurrentQf.
        DynamicObject[] certDynArr = helper
            .query("id, number, person, pereduexp, certtype", new QFilter[] {numberFilter});

        // 拼接key数据
        Map<String, List<DynamicObject>> combineKeyVsCertDynMap = Arrays.stream(certDynArr)
            .collect(Collectors.toMap(dyn -> this.getCombineKey(dyn),
                dyn -> Lists.newArrayList(new DynamicObject[] {dyn}), (o1, o2) -> {
                    // Records that produce the same key are merged into one list, so one key can
                    // map to several stored certificates.
                    o1.addAll(o2);
                    return o1;
                }));

        return combineKeyVsCertDynMap;
    }

    private String getCombineKey(DynamicObject dyn) {
        StringBuilder sb = new StringBuilder();
        try {
            // 拼接一起转成key值，方便判断教育经历是否已经初始化过一次
            String number = dyn.getString("person.number");
            Date admissionDate = HRDateTimeUtils.dateFormatDate(dyn.getDate("pereduexp." + ADMISSION_DATE));
            Date graduationDate = HRDateTimeUtils.dateFormatDate(dyn.getDate("pereduexp." + GRADUTION_DATE));
            Long graduateSchoolId = dyn.getLong("pereduexp." + GRADUATE_SCHOOL_ID);
            Long certTypeId = dyn.getLong(CERT_TYPE_ID);

            // Dates are appended as Date text; for example employee "E001", school id 12 and type
            // id 34 give "E001_" + admission text + "_" + graduation text + "_12_34".
            sb.append(number).append("_").append(admissionDate).append("_").append(graduationDate)
                .append("_").append(graduateSchoolId).append("_").append(certTypeId);
        } catch (Exception ex) {
            // On failure the error is logged and the builder's current content becomes the key.
            // Because all reads come before the single append chain, a failed read leaves the key
            // empty.
            LOGGER.error("getCombineKey error!", ex);
        }

        return sb.toString();
    }

    private Map<Long, Boolean> getPersonIdVsHighestDegreeMap(Collection<Long> personIdCollection) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexp");
        // Loads every stored experience of the batch's persons, not only the highest-degree ones;
        // the loop below keeps just the flagged ones.
        QFilter personIdFilter = new QFilter("person", "in", personIdCollection);
        DynamicObject[] pereduExpDynArr =
            helper.query("id, person, ishighestdegree", new QFilter[] {personIdFilter});
        Map<Long, Boolean> personIdVsIsHighestDegreeMap =
            Maps.newHashMapWithExpectedSize(pereduExpDynArr.length);

        for (DynamicObject pereduExpDyn : pereduExpDynArr) {
            long personIdFromPereduExpDyn = pereduExpDyn.getLong("person.id");
            boolean isHighestDegree = pereduExpDyn.getBoolean("ishighestdegree");
            // Only true flags are stored, so one flagged record is enough to mark the person,
            // whatever the order of records.
            if (isHighestDegree) {
                // 人员id 最高学历标识
                personIdVsIsHighestDegreeMap.put(personIdFromPereduExpDyn, true);
            }
        }

        return personIdVsIsHighestDegreeMap;
    }

    private void validateCertTypeMustInput(DynamicObject item, DynamicObject certDynEntry) {
        List<String> certFieldList = this.getCertFieldList();
        Boolean hasValueFlag = Boolean.FALSE;
        // Checks the certificate fields other than the type; a single filled field is enough to
        // set the flag.
        for (String certField : certFieldList) {

            Object certFieldValue = certDynEntry.getDataStorage()
                    .getLocalValue(certDynEntry.getDynamicObjectType().getProperty(certField));
            // 处理多语言字段
            if (certDynEntry.getDynamicObjectType().getProperty(certField) instanceof MuliLangTextProp) {
                // A multi-language value counts as filled when its map is non-empty; other fields
                // count when the locally stored value is non-null.
                if (Objects.nonNull(certDynEntry.get(certField)) && ((Map<?, ?>) certDynEntry.get(certField)).size() > 0) {
                    hasValueFlag = Boolean.TRUE;
                }
            } else {
                if (Objects.nonNull(certFieldValue)) {
                    hasValueFlag = Boolean.TRUE;
                }
            }
        }

        // Raised only when the type is missing and some other field is filled, so an entirely
        // empty entry passes.
        if (hasValueFlag) {
            this.addErrorMsg(item, ResManager
                .loadKDString("教育证件字段有值时，证件类型必填。", "HRPIPereduexpCertNewInitService_6", "hrmp-hrpi-business", new Object[0]));
        }
    }

    private void validateSameTypeForDB(Map<String, List<DynamicObject>> combineKeyVsCertDynMap, StringBuilder msg,
                                       DynamicObject item, DynamicObject certDynEntry, Long personId) {
        // 进行数据库判重, 用多个字段拼接key判断 人员、入学日期、毕业日期、院校、证件类型
        String empNumber = item.getString(EMP_NUMBER);
        Date admissionDate = HRDateTimeUtils.dateFormatDate(item.getDate(ADMISSION_DATE));
        Date graduateDate = HRDateTimeUtils.dateFormatDate(item.getDate(GRADUTION_DATE));
        long graduateSchoolId = item.getLong(GRADUATE_SCHOOL_ID);
        long certTypeId = certDynEntry.getLong(CERT_TYPE_ID);
        StringBuilder sb = new StringBuilder();
        // Built in the same order and with the same date normalization as getCombineKey, so an
        // imported entry and a stored certificate with equal fields give equal keys.
        sb.append(empNumber).append("_").append(admissionDate).append("_").append(graduateDate)
            .append("_").append(graduateSchoolId).append("_").append(certTypeId);

        String combineKey = sb.toString();
        List<DynamicObject> certDynFromDB = combineKeyVsCertDynMap.get(combineKey);
        // A key match is not enough on its own; a stored record with the same key must also belong
        // to this row's person id.
        if (null != certDynFromDB && certDynFromDB.size() > 0) {
            // 进行人员id判重
            final Optional<DynamicObject> existDy = certDynFromDB.stream()
                .filter(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "person") == personId.longValue())
                .findFirst();
            if (existDy.isPresent()) {
                this.addErrorMsg(item, ResManager.loadKDString(
                        "该人员已存在相同入学日期、毕业日期、毕业院校及证件类型的数据信息。", "HRPIPereduexpCertNewInitService_0", "hrmp-hrpi-business", new Object[0]));
            }
        }
    }

    /**
     * Returns a new mutable list on each call, so isEntryHasValue can add the type without
     * changing the list that validateCertTypeMustInput checks.
     */
    protected List<String> getCertFieldList() {
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add(NUMBER);
        fieldList.add("isauthenticated");
        fieldList.add("authcertnumber");
        fieldList.add("certdescription");

        return fieldList;
    }

    private Boolean isEntryHasValue(DynamicObject certDyn) {

        List<String> certFieldList = this.getCertFieldList();
        // Unlike validation, the type counts here, so an entry with only a type filled still
        // produces a certificate record.
        certFieldList.add(CERT_TYPE);
        Boolean hasValueFlag = Boolean.FALSE;
        for (String certField : certFieldList) {
            Object certFieldValue = certDyn.getDataStorage()
                    .getLocalValue(certDyn.getDynamicObjectType().getProperty(certField));
            // 处理多语言字段
            if (certDyn.getDynamicObjectType().getProperty(certField) instanceof MuliLangTextProp) {
                if (Objects.nonNull(certDyn.get(certField)) && ((Map<?, ?>) certDyn.get(certField)).size() > 0) {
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
        List<DynamicObject> countDynList = Lists.newArrayListWithExpectedSize(data.size());
        for (DynamicObject item : data) {
            countDynList.addAll(item.getDynamicObjectCollection("entryentity"));
        }

        // The number of entries summed over all rows, empty entries included.
        return countDynList.size();
    }

    @Override
    protected void rollbackAll() {
        super.rollbackAll();
        // After the base rollback, the certificate table is also rolled back, since businessSave
        // writes to both tables.
        this.rollbackOtherTableAll("hrpi_pereduexpcert");
    }

    @Override
    public void changeStatus() {
        super.changeStatus();
        // After the base status change, the certificate table gets the same change, so experiences
        // and their certificates stay in step.
        this.changeOtherTableStatus("hrpi_pereduexpcert");
    }
}
