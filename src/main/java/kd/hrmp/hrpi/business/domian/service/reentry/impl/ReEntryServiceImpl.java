/*
 * Provides re-entry services as a lazily created singleton. queryPersonDataByEmployeeId resolves
 * an employee to a person and loads that person's records from each requested entity.
 * listEntityDataByPersonIds loads one entity for many persons and groups the rows by person. Both
 * build their filters from the entity's metadata, adding a filter only when the field exists.
 * updateReEntryEmpNumberRelate converts request maps into hrpi_reentryrelate_init records. It then
 * passes them through buildDatasByCollection to the generic batch save.
 */
package kd.hrmp.hrpi.business.domian.service.reentry.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.business.domian.service.reentry.IReEntryService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

public class ReEntryServiceImpl implements IReEntryService {
    private static final Log LOGGER = LogFactory.getLog(ReEntryServiceImpl.class);
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile IReEntryService REENTRYSERVICE;

    public ReEntryServiceImpl() {
    }

    /**
     * Errors are logged, not thrown. If construction fails, null is returned and the next call
     * tries again, so callers may receive null.
     */
    public static IReEntryService getInstance() {
        try {
            if (null == REENTRYSERVICE) {
                synchronized (ReEntryServiceImpl.class) {
                    if (null == REENTRYSERVICE) {
                        try {
                            REENTRYSERVICE = new ReEntryServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-ReEntryServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-ReEntryServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,ReEntryServiceImpl-getInstance()-fail", t);
        }
        return REENTRYSERVICE;
    }

    @Override
    public Map<String, List<DynamicObject>> queryPersonDataByEmployeeId(Long employeeId, List<String> entityNumber) {
        // 查询人员信息
        if (employeeId == null || employeeId.longValue() <= 0 || CollectionUtils.isEmpty(entityNumber)){
            // Null, zero or negative ids and a null or empty entity list are rejected before any
            // query runs.
            throw new KDException(new ErrorCode("queryPersonDataByEmployeeId", "param is empty"), new Object[0]);
        }
        DynamicObject employee = HRPIEmployeeRepository.getEmployee(employeeId);
        long personId = employee.getLong("person.id");
        // A person id of zero or less means the employee has no usable person link, and the call
        // stops with an exception.
        if (personId <= 0) {
            throw new KDException(new ErrorCode("queryPersonDataByEmployeeId#personId", "personId is error"), new Object[0]);
        }
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(entityNumber.size());
        // Each entity number gets one entry. A number repeated in the list is queried again and
        // overwrites its own key.
        for (String entity : entityNumber) {
            resultMap.put(entity, queryEntityData(personId, entity));
        }
        return resultMap;
    }

    /**
     * The person is matched by id for hrpi_person and by the person field elsewhere.
     * Current-version and business-status filters are added only where those fields exist.
     */
    private List<DynamicObject> queryEntityData(long personId, String entity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        List<QFilter> qFilterList = new ArrayList<>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 附加参数
        if (HRStringUtils.equals("hrpi_person", entity)) {
            qFilterList.add(new QFilter("id", "=", personId));
        }
        if (properties.containsKey("person")) {
            qFilterList.add(new QFilter("person", "=", personId));
        }
        if (properties.containsKey("iscurrentversion")) {
            qFilterList.add(QFilterUtil.getCurrentQf());
        }
        if (properties.containsKey("businessstatus")) {
            qFilterList.add(QFilterUtil.getStatusFilters());
        }
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        try {
            dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[0]));
        } catch (Exception exception) {
            LOGGER.error("ReEntryServiceImpl#queryEntityData is exception:{},personId={},entity={}", exception, personId, entity);
        }
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove rows.
        return Arrays.asList(dynamicObjects);
    }

    @Override
    public Map<Long, List<DynamicObject>> listEntityDataByPersonIds(List<Long> personIds, String entity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        List<QFilter> qFilterList = new ArrayList<>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 附加参数
        String groupByTag;
        if (HRStringUtils.equals("hrpi_person", entity)) {
            // hrpi_person rows are the persons themselves, so they are matched and grouped by
            // their own id rather than by a person field.
            groupByTag = "id";
            qFilterList.add(new QFilter("id", "in", personIds));
        } else {
            if (!properties.containsKey("person")) {
                return null;
            }
            groupByTag = "person";
            qFilterList.add(new QFilter("person", "in", personIds));
        }
        if (properties.containsKey("iscurrentversion")) {
            qFilterList.add(QFilterUtil.getCurrentQf());
        }
        if (properties.containsKey("businessstatus")) {
            qFilterList.add(QFilterUtil.getStatusFilters());
        }
        if (properties.containsKey("datastatus")) {
            qFilterList.add(QFilterUtil.getDataStatusFilter());
        }
        if (properties.containsKey("initstatus")) {
            qFilterList.add(QFilterUtil.getInitStatusFinish());
        }

        DynamicObject[] dynamicObjects = new DynamicObject[0];
        try {
            dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[0]));
        } catch (Exception exception) {
            LOGGER.error("ReEntryServiceImpl#queryEntityData is exception:{},entity={}", exception, entity);
        }
        // Rows are grouped by the id or person value. For example, ids [1, 2] with rows for
        // persons 1, 1 and 2 give {1: [a, b], 2: [c]}. Persons with no rows are absent from the
        // map.
        return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, groupByTag)));
    }

    @Override
    public Map<String, Object> updateReEntryEmpNumberRelate(List<Map<String, Object>> requestMapList) {
        LOGGER.info("updateReEntryEmpNumberRelate start : {} ", requestMapList);
        // A null list returns null. An empty list also ends with null, because no records are
        // built.
        if (requestMapList == null) {
            return null;
        }

        // 初始化离再关联记录
        DynamicObjectType reentryrelateType = EntityMetadataCache.getDataEntityType("hrpi_reentryrelate_init");
        DynamicObjectCollection reentryrelateCollection = new DynamicObjectCollection(reentryrelateType, null);
        for (Map<String, Object> requestMap : requestMapList) {
            // Each request map fills six fields of a new record. A key missing from the map sets
            // that field to null.
            DynamicObject reentryrelateDy = (DynamicObject) reentryrelateType.createInstance();
            reentryrelateDy.set("empnumber", requestMap.get("empnumber"));
            reentryrelateDy.set("oldempnumber", requestMap.get("oldempnumber"));
            reentryrelateDy.set("serviceagescheme", requestMap.get("serviceagescheme"));
            reentryrelateDy.set("inheritnumber", requestMap.get("inheritnumber"));
            reentryrelateDy.set("startdate", requestMap.get("startdate"));
            reentryrelateDy.set("oldstartdate", requestMap.get("oldstartdate"));
            reentryrelateCollection.add(reentryrelateDy);
        }
        if (!CollectionUtils.isEmpty(reentryrelateCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(reentryrelateCollection);
            // The result of the generic batch save is returned to the caller unchanged.
            return PersonGenericServiceImpl.getInstance().saveBatchStandard(paramMap);
        }
        return null;
    }

    /**
     * Each non-empty collection becomes one data item of the form {"hisDyns": collection}, and
     * empty or null collections are skipped. The call is tagged with caller "initialize" and
     * mustAllSuccess set to false.
     */
    protected Map<String, Object> buildDatasByCollection(DynamicObjectCollection... collections) {
        // 构建数据，调统一保存服务
        Map<String, Object> paramMap = new HashMap<>(16);
        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(collections.length);
        for (DynamicObjectCollection collection : collections) {
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collection)) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", collection);
                datas.add(item);
            }
        }
        paramMap.put("data", datas);
        paramMap.put("caller", "initialize");
        paramMap.put("mustAllSuccess", false);

        // 创建事件ID
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);
        return paramMap;
    }
}
