/*
 * Imports temporary init rows of a person-attached entity into its target entity in two phases
 * that the caller runs in order: businessValidate, then businessSave. businessValidate first runs
 * initData. initData resolves each row's employee number to a current person, and it copies rows
 * that have no start date onto every other person of the same personindexid. businessValidate then
 * runs the shared checks, the subclass hook and a filter. Errors collect in errorMsgMap, keyed by
 * row id, and either get reported against the mapped middle-table id or cause the row to be
 * dropped. businessSave converts the remaining rows and saves them in one batch.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.RepositoryUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.business.tools.BosFormMetaUtil;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * 人员附属人员信息通用业务初始化服务
 */
public class HRPIPersonAttachCommonInitService extends HRPICommonInitService {

    /**
     * NUMBER_FIELD is the row path used both to group rows and to match employees by empnumber.
     * STARTDATE_FIELD is used only when the row entity declares it.
     */
    protected String NUMBER_FIELD = "person.number";
    protected String STARTDATE_FIELD = "initstartdate";
    /**
     * isInit makes initData run at most once per instance, so rows are never expanded twice.
     * isSingle starts true and initIsSingle clears it for multiline entities, which turns off
     * repeatCheck.
     */
    protected boolean isInit = false;
    protected boolean isSingle = true;
    protected String entityDisplayName = "";
    /**
     * Maps each row id to newline-terminated error text. Several checks may append to the same
     * row, and any entry marks the row as invalid in filterInvalidateData.
     */
    protected Map<Long, StringBuilder> errorMsgMap = new HashMap<>();
    private String HRPI_NONTIMEHISMULTITPL = "hrpi_nontimehismultitpl";
    private String QUERY_FIELD = "id,person";

    private static final Log LOGGER = LogFactory.getLog(HRPIPersonAttachCommonInitService.class);

    /**
     * 业务初始化校验
     *
     * @param map
     * @param dysMap
     */
    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        // This must come first, because the checks below read the "person" value and
        // entityDisplayName that initData fills in.
        initData((List<DynamicObject>) dysMap.get("data"));
        // 通用业务初始化校验
        commonBusinessValidate(map, dysMap);
        // 自定义业务初始化校验
        customerBusinessValidate(map, dysMap);
        // 过滤异常数据
        filterInvalidateData(dysMap);
    }

    /**
     * 业务初始化保存
     *
     * @param map
     * @param dysMap
     * @return
     */
    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        // 保存前处理
        beforeBusinessSave(map, dysMap);
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        // Keeps rows with no middle-table mapping, which includes the copies made in initData
        // under freshly generated ids. It also keeps mapped rows for which
        // InitValidateUtil.checkDateStatus passes on the first mapped middle id.
        List<DynamicObject> legalData = data.stream().filter(
            tempDy -> null == idmapping.get(tempDy.getLong("id")) || InitValidateUtil.checkDateStatus(outMessageMap, idmapping.get(tempDy.getLong("id")).iterator().next()))
            .collect(Collectors.toList());
        // If no rows are left to save, the method returns success.
        if (null == legalData || 0 == legalData.size()) {
            return true;
        }
        // 将临时表实体转换成目标实体
        DynamicObjectCollection personAttachCollection = convertMidData2TargetData(legalData);
        // 保存前处理
        beforeDoSave(map, dysMap, personAttachCollection);
        // 保存操作
        if (!CollectionUtils.isEmpty(personAttachCollection)) {
            // The result is the batch's "success" flag. A collection that is empty after
            // beforeDoSave also returns true.
            Map<String, Object> paramMap = buildDatasByCollection(personAttachCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }

    /**
     * 将临时表实体转换成目标实体
     *
     * @param data
     * @return
     */
    protected DynamicObjectCollection convertMidData2TargetData(List<DynamicObject> data) {
        // The target type comes from the init entity number, not from the row type.
        // CommonServiceUtil.buildDy copies only the fields returned by getImportFields, and
        // cusDynamicObject then fills the init-only fields.
        DynamicObjectType attachType = EntityMetadataCache.getDataEntityType(getInitInParam().getEntityNumber());
        DynamicObjectCollection personAttachCollection = new DynamicObjectCollection(attachType, null);
        String[] needImpPros = getImportFields(attachType);
        data.forEach(tempDy -> {
            DynamicObject personAttach = CommonServiceUtil.buildDy(attachType, tempDy, needImpPros);
            // 自定义处理
            cusDynamicObject(tempDy, personAttach);
            personAttachCollection.add(personAttach);
        });
        return personAttachCollection;
    }

    /**
     * 自定义业务初始化校验
     *
     * @param map
     * @param dysMap
     */
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        // The default hook only logs. Subclasses override it and record failures through
        // addErrorMsg.
        LOGGER.info("HRPIPersonAttachCommonInitService#customerBusinessValidate");
    }

    /**
     * 保存前处理
     *
     * @param map
     * @param dysMap
     */
    protected void beforeBusinessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPersonAttachCommonInitService#beforeBusinessSave");
    }

    /**
     * 保存前处理
     *
     * @param dysMap
     */
    protected void beforeDoSave(Map<String, Object> map, Map<String, Object> dysMap, DynamicObjectCollection dys) {
        LOGGER.info("HRPIPersonAttachCommonInitService#beforeDoSave");
    }

    /**
     * 初始化人员数据
     *
     * @param data
     */
    @Override
    public void initData(List<DynamicObject> data) {
        // When data is empty the method returns before isInit is set, so a later call that has
        // rows still runs.
        if (this.isInit) {
            LOGGER.warn("HRPIPersonAttachCommonInitService#initData initData method has executed");
            return;
        }
        if (null == data || data.size() == 0) {
            LOGGER.error("HRPIPersonAttachCommonInitService#initData data is empty");
            return;
        }
        // 根据单据元数据配置（hrpi_nontimehismultitpl）确认是否为多行
        initIsSingle();
        // The row type is read from the first row only. It is reused later to create the copies
        // for other persons.
        IDataEntityType dataEntityType = data.get(0).getDataEntityType();
        // 是否存在开始日期字段
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        this.entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
        boolean useStartDate = properties.containsKey(STARTDATE_FIELD);
        // Grouping by employee number yields the distinct numbers needed for a single "in" query.
        // Rows without a number are left out here and get no person below.
        Map<String, List<DynamicObject>> empDataMap = data.stream().filter(dy -> null != dy.getString(NUMBER_FIELD))
            .collect(Collectors.groupingBy(dy -> dy.getString(NUMBER_FIELD)));
        Set<String> empNumberSet = empDataMap.keySet();
        // 按工号查询当前生效的人员信息
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        // Restricts matching to employee records that pass the current-record filter and the
        // data-status filter.
        filter.and(QFilterUtil.getCurrentQf()).and(QFilterUtil.getDataStatusFilter());
        DynamicObject[] empDys = HRPIEmployeeRepository.employeeServiceHelper.query(
            "person,empnumber,startdate,enddate,cratetime, laborreltype_id,laborrelstatus_id", filter.toArray());
        Map<String, List<DynamicObject>> empDyMap = Arrays.stream(empDys).collect(Collectors.groupingBy(dy -> dy.getString("empnumber")));
        for (DynamicObject dy : data) {
            // 找出工号对应的人员信息记录
            List<DynamicObject> emps = empDyMap.get(dy.getString(NUMBER_FIELD));
            // 如果同时存在有效期开始日期，则匹配工号和有效期开始日期符合的人员信息记录
            if (useStartDate && null != dy.get(STARTDATE_FIELD) && null != emps) {
                // Both dates are compared as yyyy-MM-dd strings, so time of day is ignored. A row
                // starting at noon matches an employee record starting at midnight on the same
                // day.
                String initEmpStartDate = HRDateTimeUtils.format(dy.getDate(STARTDATE_FIELD), "yyyy-MM-dd");
                emps = emps.stream().filter(emp -> HRStringUtils
                    .equals(initEmpStartDate, HRDateTimeUtils.format(emp.getDate("startdate"), "yyyy-MM-dd")))
                    .collect(Collectors.toList());
            }
            // 如果存在多个人员信息，取有效期截止日期最晚的人员信息作为补充数据。
            if (null != emps && emps.size() > 0) {
                // Among the matches, the record with the latest enddate supplies the person. If
                // the start-date filter left no match, the else branch clears person instead.
                DynamicObject latestEmp = emps.stream().max(Comparator.comparing(emp -> emp.getDate("enddate"))).orElse(null);
                if (null != latestEmp) {
                    dy.set("person", latestEmp.get("person"));
                } else {
                    dy.set("person", null);
                }
            } else {
                // 不存在相关人员信息记录，补充数据置为空。
                dy.set("person", null);
            }
        }
        // 筛选出已匹配到人员且未指定有效期开始日期的附属信息数据，需扩展到同一自然人下的所有人员
        List<DynamicObject> matchAllAttaches = data.stream().filter(dy -> {
            // Selects the rows to expand: those matched to a person that either have no start date
            // or whose entity has no start date field at all.
            return null != dy.get("person");
        }).filter(dy -> {
            return useStartDate ? null == dy.get(STARTDATE_FIELD) : true;
        }).collect(Collectors.toList());
        if (null != matchAllAttaches && matchAllAttaches.size() > 0) {
            // 先从原数据中移除，处理后再放回
            data.removeAll(matchAllAttaches);
            // 按自然人（personindexid）分组
            Map<Long, List<DynamicObject>> personIndexAttachMap = matchAllAttaches.stream()
                .collect(Collectors
                    .groupingBy(dy -> dy.getDynamicObject("person").getLong("personindexid")));
            Set<Long> personIndexIds = personIndexAttachMap.keySet();
            // 查询出所有自然人下的人员信息
            QFilter pidQFilter = new QFilter("personindexid", "in", personIndexIds);
            // Loads every person under the affected personindexids, not only the persons the rows
            // matched.
            DynamicObject[] allPerson = HRPIPersonRepository.loadPerson(pidQFilter);
            Map<Long, List<DynamicObject>> personIndexPersonInfoMap = Stream.of(allPerson).collect(Collectors.groupingBy(person -> person.getLong("personindexid")));
            personIndexPersonInfoMap.forEach((personIndexId, personInfos) -> {
                // 比较上一步得到的人员附属信息是否关联完该自然人下的所有人员
                // 获取该自然人下所有人员ids
                Set<Long> dbPersonIds = personInfos.stream().map(person -> person.getLong("id")).collect(Collectors.toSet());
                // 得到当前人员附属信息中的人员关联数据
                List<DynamicObject> currentAttachs = personIndexAttachMap.get(personIndexId);
                // For example, personindexid groups persons 101, 102 and 103, and the rows point
                // at 101. Removing 101 leaves 102 and 103, and each of them gets its own copy of
                // every row in that group.
                Set<Long> currentPersonIds = currentAttachs.stream().map(attach -> HRPIDynamicObjectUtil.getBasicDataValue(attach, "person")).collect(Collectors.toSet());
                dbPersonIds.removeAll(currentPersonIds);
                // 剩余person为当前附属信息还没有关联的人员
                if (dbPersonIds.size() > 0) {
                    // 构造人员与人员附属信息数据的映射关系
                    dbPersonIds.forEach(dbPersonId -> {
                        // 找到当前人员对应的DynamicObject
                        DynamicObject personDy = personInfos.stream().filter(person -> person.getLong("id") == dbPersonId).findFirst().orElse(null);
                        // 构建新的人员附属DynamicObject，并赋值
                        List<DynamicObject> newAttachs = currentAttachs.stream().map(currentAttach -> {
                            // Each copy takes all values from its source row and then gets a newly
                            // generated id. It therefore has its own errorMsgMap entry, and with
                            // no idmapping it is dropped rather than reported if a check fails.
                            DynamicObject newObj = (DynamicObject) dataEntityType.createInstance();
                            HRDynamicObjectUtils.copy(currentAttach, newObj);
                            newObj.set("id", ORM.create().genLongId(getInitInParam().getEntityNumber()));
                            newObj.set("person", personDy);
                            newObj.set("person_id", dbPersonId);
                            return newObj;
                        }).collect(Collectors.toList());
                        // The copies join the same list that is added back to data below.
                        matchAllAttaches.addAll(newAttachs);
                    });
                }
            });
            // 处理后的人员附属数据，重新放回到原有的data中
            data.addAll(matchAllAttaches);
        }
        this.isInit = true;
    }

    protected void initIsSingle() {
        // 根据单据元数据配置（hrpi_nontimehismultitpl）确认是否为多行
        List<String> inheritEntityNumbers = BosFormMetaUtil.getInheritChainByEntityNumber(getInitInParam().getEntityNumber());
        // Entities in the multiline template's inheritance chain may hold several rows per person,
        // so the one-row-per-person repeat check is skipped for them.
        if (inheritEntityNumbers.contains(HRPI_NONTIMEHISMULTITPL)) {
            this.isSingle = false;
        }
    }

    protected void cusDynamicObject(DynamicObject sourceDy, DynamicObject newDy) {
        // Stamps each target object with the init batch number, then fills the status and bsed
        // fields where the entity has them.
        newDy.set("initbatch", getInitInParam().getBatchNumber());
        // 初始化单据状态更新为通过
        IDataEntityType dataEntityType = newDy.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        if (properties.containsKey("businessstatus")) {
            // Any businessstatus field is set to "1".
            newDy.set("businessstatus", "1");
        }
        // bsed is filled only when it is still empty. It takes the row's start date, or today when
        // the row entity has no start date field or the row no start date, formatted as a
        // yyyy-MM-dd string.
        if (properties.containsKey("bsed") && null == newDy.get("bsed")) {
            if (sourceDy.getDataEntityType().getProperties().containsKey(STARTDATE_FIELD) && null != sourceDy.get(STARTDATE_FIELD)) {
                newDy.set("bsed", HRDateTimeUtils.format(sourceDy.getDate(STARTDATE_FIELD), "yyyy-MM-dd"));
            } else {
                newDy.set("bsed", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
            }
        }
    }

    protected void addErrorMsg(DynamicObject item, String errorMsg) {
        Long dataId = item.getLong("id");
        // Messages for the same id are appended rather than replaced, each ending with a newline.
        StringBuilder msg = errorMsgMap.computeIfAbsent(dataId, v -> new StringBuilder());
        msg.append(errorMsg).append('\n');
    }

    /**
     * 通用业务初始化校验 1.校验员工存在 2.校验人员附属信息重复(多行数据不校验)
     *
     * @param map
     * @param dysMap
     */
    private void commonBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        String entityNumber = getInitInParam().getEntityNumber();
        // 员工存在校验
        data.forEach(item -> {
            // Rows that initData left without a person fail here, whatever the later checks find.
            if (null == item.get("person")) {
                this.addErrorMsg(item, ResManager.loadKDString("该员工不存在。", "HRPIPersonAttachCommonInitService_0", "hrmp-hrpi-business"));
            }
        });
        if (isSingle) {
            // 重复校验
            repeatCheck(data, entityNumber);
        } else {
            LOGGER.info("HRPIPersonAttachCommonInitService#repeatCheck entity is multiline, the entityNumber is {}", entityNumber);
        }
    }

    /**
     * 单行数据重复校验，一个员工只能有一条人员附属数据
     *
     * @param data
     * @param entityNumber
     */
    private void repeatCheck(List<DynamicObject> data, String entityNumber) {
        // A new row counts as a duplicate when its person already has a record of this entity that
        // matches the current-and-historical effect filter, or an earlier row of this batch.
        List<Long> personIds = data.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "person")).collect(Collectors.toList());
        QFilter personFilter = new QFilter("person", "in", personIds);
        DynamicObject[] existAttachDys = RepositoryUtil.getDynamicObjectCollection(QUERY_FIELD, null, entityNumber, new QFilter[] {personFilter, QFilterUtil.getCurrentAndHisEffectFilter()},
            null);
        List<Long> existAttachPersonIds = Arrays.stream(existAttachDys).map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "person")).collect(Collectors.toList());
        // Rows without a person are skipped because they already carry the missing-employee error.
        Set<Long> batchPersonIds = new HashSet<>();
        data.stream().filter(item -> null != item.get("person")).forEach(item -> {
            Long personId = HRPIDynamicObjectUtil.getBasicDataValue(item, "person");
            if (existAttachPersonIds.contains(personId) || !batchPersonIds.add(personId)) {
                this.addErrorMsg(item, String
                    .format(ResManager.loadKDString("人员“%s“数据已存在。", "HRPIPersonAttachCommonInitService_1", "hrmp-hrpi-business"), this.entityDisplayName));
            }
        });

    }

    /**
     * 过滤校验不通过的数据：无中间表映射的直接剔除，其余记录反馈信息
     *
     * @param dysMap
     */
    private void filterInvalidateData(Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Iterator<DynamicObject> iterator = data.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            Long dataId = item.getLong("id");
            // 没异常
            if (null == this.errorMsgMap.get(dataId)) {
                continue;
            }
            // 无中间表映射的数据直接剔除
            if (null == idmapping.get(dataId)) {
                LOGGER.info(
                    "HRPIPersonAttachCommonInitService#repeatCheck remove repeat data, entityNumber is {}, the number is {}",
                    getInitInParam().getEntityNumber(), item.getString(NUMBER_FIELD));
                // Unmapped rows that failed are removed from data itself, so businessSave never
                // sees them.
                iterator.remove();
            } else {
                // Mapped rows that failed stay in data. Their error text goes to the out param
                // against the first mapped middle id, and they then pass through the
                // checkDateStatus filter in businessSave.
                Long midId = idmapping.get(dataId).iterator().next();
                // 保存反馈信息到中间实体
                InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(dataId), this.errorMsgMap.get(dataId).toString());
            }
        }
    }
}
