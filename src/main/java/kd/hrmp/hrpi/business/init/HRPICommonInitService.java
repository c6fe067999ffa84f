/*
 * Base of the person-information import (init) services. The host's import framework creates one
 * instance per batch, hands it the batch's in-param (target entity, batch number) and out-param
 * (messages per middle-table id), then calls initData and businessValidate, then businessSave, and
 * at the end rollbackAll when the batch failed or changeStatus when it passed. Records saved by the
 * batch carry its number in initbatch, which is how rollback and status change find them.
 */
package kd.hrmp.hrpi.business.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;

/**
 * HRPI-信息初始化引入服务基类
 */
public abstract class HRPICommonInitService {

    private static final Log LOGGER = LogFactory.getLog(HRPICommonInitService.class);
    private static final String INIT_BATCH = "initbatch";
    private static final String INIT_STATUS = "initstatus";
    /**
     * 初始化完成
     */
    private static final String INIT_STATUS_FINISH = "2";

    /**
     * Each import instance holds the shared generic person service instance.
     */
    protected IPersonGenericService personGenericService = PersonGenericServiceImpl.getInstance();

    /**
     * Null until the framework calls the setter. rollbackAll, changeStatus and batchFilter
     * dereference it, so it must be set before they run.
     */
    private InitInParam initInParam;
    private InitOutParam initOutParam;

    public abstract void initData(List<DynamicObject> data);

    public abstract void businessValidate(Map<String, Object> map, Map<String, Object> dysMap);

    public abstract boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap);

    public InitInParam getInitInParam() {
        return initInParam;
    }

    public void setInitInParam(InitInParam initInParam) {
        this.initInParam = initInParam;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    public void setInitOutParam(InitOutParam initOutParam) {
        this.initOutParam = initOutParam;
    }

    /**
     * 目标实体中需从导入数据复制的字段：除id（buildDy单独复制）和分录外的所有字段
     */
    protected String[] getImportFields(DynamicObjectType targetType) {
        // Names keep the target type's property order. A field absent from the import rows is
        // later skipped by buildDy.
        return targetType.getProperties().stream()
            .filter(property -> !(property instanceof EntryProp) && !"id".equals(property.getName()))
            .map(IDataEntityProperty::getName).toArray(String[]::new);
    }

    /**
     * 构建统一保存服务的参数，每个非空集合为一个数据项
     */
    protected Map<String, Object> buildDatasByCollection(DynamicObjectCollection... collections) {
        // Example: (empty, coll) gives data = [{hisDyns: coll}]. With every collection empty, data
        // is an empty list, but the other keys are still set.
        Map<String, Object> paramMap = new HashMap<>(16);
        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(collections.length);
        for (DynamicObjectCollection collection : collections) {
            if (!CollectionUtils.isEmpty(collection)) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", collection);
                datas.add(item);
            }
        }
        paramMap.put("data", datas);
        paramMap.put("caller", "initialize");
        paramMap.put("mustAllSuccess", false);
        // Each call takes a fresh id from the hrpi_event sequence, so every call gets its own
        // event id.
        paramMap.put("eventId", ORM.create().genLongId("hrpi_event"));
        return paramMap;
    }

    /**
     * 回滚本批次写入目标实体的数据
     */
    protected void rollbackAll() {
        // Only the in-param's target entity is cleared. rollbackOtherTableAll can also be called
        // for other entities written by the batch.
        rollbackOtherTableAll(getInitInParam().getEntityNumber());
    }

    /**
     * 本批次写入目标实体的数据更新为初始化完成
     */
    public void changeStatus() {
        // Same scope as rollbackAll: only the in-param's entity, unless a subclass calls
        // changeOtherTableStatus for others.
        changeOtherTableStatus(getInitInParam().getEntityNumber());
    }

    protected void rollbackOtherTableAll(String entityNumber) {
        LOGGER.info("HRPICommonInitService#rollbackOtherTableAll entityNumber is {}, batch is {}", entityNumber, getInitInParam().getBatchNumber());
        // Deletes every row of the entity whose initbatch equals this batch number, whatever its
        // initstatus.
        new HRBaseServiceHelper(entityNumber).deleteByFilter(new QFilter[] {batchFilter()});
    }

    protected void changeOtherTableStatus(String entityNumber) {
        // Entities without an initstatus field are left as they are, and nothing is loaded.
        if (!EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(INIT_STATUS)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // All batch rows are loaded in full, set to finished in memory and saved back in one call.
        DynamicObject[] batchDys = helper.loadDynamicObjectArray(new QFilter[] {batchFilter()});
        for (DynamicObject batchDy : batchDys) {
            batchDy.set(INIT_STATUS, INIT_STATUS_FINISH);
        }
        helper.save(batchDys);
    }

    private QFilter batchFilter() {
        // Builds a new filter on each call, matching this batch's number.
        return new QFilter(INIT_BATCH, "=", getInitInParam().getBatchNumber());
    }
}
