/*
 * Copies the time zone of each employee's resident city onto the platform user linked to that
 * employee. The input base-location records are reloaded by id, their cities are loaded from
 * bd_admindivision, and employee ids are mapped to user ids through PersonServiceImpl. Each
 * employee whose city has a non-empty time zone number gets one param map. If no log map is passed
 * in, pending sync logs for those employees are discarded and new logs are saved in a separate
 * transaction, keyed by employee id. syncInteInfo then updates each user and writes the outcome
 * back into those logs.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hrmp.hrpi.business.domian.builder.InteSyncLogBuilder;
import kd.hrmp.hrpi.business.domian.repository.CommonQueryRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIBaseLocationResposity;
import kd.hrmp.hrpi.business.domian.repository.InteSyncLogRespository;
import kd.hrmp.hrpi.business.domian.service.IInteInfoService;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 根据常驻地同步用户时区
 */
public class InteInfoServiceImpl implements IInteInfoService {

    private InteInfoServiceImpl() {
    }

    /**
     * Holder-class singleton: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that thread-safe without locking.
     */
    private static class InteInfoServiceImplHolder {
        private static final InteInfoServiceImpl instance = new InteInfoServiceImpl();
    }

    public static InteInfoServiceImpl getInstance() {
        return InteInfoServiceImplHolder.instance;
    }

    private static final Log LOG = LogFactory.getLog(InteInfoServiceImpl.class);

    @Override
    public void syncTimeZoneToBosUserByBaseLocation(List<DynamicObject> baseLocations, Map<Long, DynamicObject> logMap) {
        // Employee ids gathered here feed only the user lookup; the later loop reads employee_id
        // again from the reloaded records.
        List<Long> emplyeeIds = Lists.newArrayListWithExpectedSize(baseLocations.size());
        Set<Long> baseLocationIds = Sets.newHashSetWithExpectedSize(baseLocations.size());
        for (int i = 0; i < baseLocations.size(); i++) {
            DynamicObject loc = baseLocations.get(i);
            emplyeeIds.add(loc.getLong("employee_id"));
            baseLocationIds.add(loc.getLong("id"));
        }
        // The records are reloaded so that location.city.id can be read; ids that the query does
        // not return stay out of basLocMap.
        DynamicObject[] basLocs = HRPIBaseLocationResposity.queryById(baseLocationIds);
        Set<Long> cityIds = Sets.newHashSetWithExpectedSize(baseLocations.size());
        Map<Long, DynamicObject> basLocMap = Maps.newHashMapWithExpectedSize(baseLocations.size());
        for (int i = 0; i < basLocs.length; i++) {
            DynamicObject loc = basLocs[i];
            cityIds.add(loc.getLong("location.city.id"));
            basLocMap.put(loc.getLong("id"), loc);
        }
        DynamicObject[] citys = CommonQueryRepository.getInstance().loadInfoByIds("bd_admindivision", cityIds);
        // The merge function keeps the first record for a duplicate id, so toMap does not throw
        // IllegalStateException.
        Map<Long, DynamicObject> cityMap = Arrays.stream(citys).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (item1, item2) -> item1));
        Map<Long, Long> personUserRel = queryUserRel(emplyeeIds);
        List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(baseLocations.size());
        for (int i = 0; i < baseLocations.size(); i++) {
            DynamicObject loc  = baseLocations.get(i);
            Long basLocId = loc.getLong("id");
            if (!basLocMap.containsKey(basLocId)) {
                continue;
            }
            DynamicObject basLoc = basLocMap.get(basLocId);
            Long employeeId = basLoc.getLong("employee_id");
            Long cityId = basLoc.getLong("location.city.id");
            // A city that was not loaded, or that has no time zone number, produces no param, so
            // that employee gets neither a log nor a user update.
            if (!cityMap.containsKey(cityId) || StringUtils.isEmpty(cityMap.get(cityId).getString("timezone.number"))) {
                continue;
            }
            Map<String, Object> param = new HashMap<>();
            // userId is set only when a user mapping was found; a param without it still gets a
            // log but is skipped by syncInteInfo.
            if (personUserRel.containsKey(employeeId)) {
                param.put("userId", personUserRel.get(employeeId));
            }
            param.put("employeeId", employeeId);
            DynamicObject city = cityMap.get(cityId);
            param.put("timezone", city.getString("timezone.number"));
            params.add(param);
        }
        // A caller-supplied log map skips log creation entirely and is used as given.
        if (Objects.isNull(logMap)) {
            logMap = Maps.newHashMapWithExpectedSize(params.size());
            // requiresNew commits the logs independently of any surrounding transaction; a failure
            // rolls back only this block and throws, so no user is updated.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 保存前先将同一员工之前待同步的记录作废
                    preDiscardSameEmployeeLog(params);
                    final Object[] saveObjs  = InteSyncLogRespository.save(InteSyncLogBuilder.batchCreateSyncedLog(params));
                    if (saveObjs != null && saveObjs.length > 0) {
                        // Logs are keyed by employee_id, keeping the first on duplicates; if save
                        // returns nothing, logMap stays empty and later lookups return null.
                        logMap = Arrays.stream(saveObjs).map(obj -> (DynamicObject)obj)
                                .collect(Collectors.toMap(dy -> dy.getLong("employee_id"), dy -> dy, (dy1, dy2) -> dy1));
                    }
                } catch (Exception e) {
                    LOG.error("syncTimeZoneToBosUser prelog error : ", e);
                    tx.markRollback();
                    throw new KDBizException("syncTimeZoneToBosUser error");
                }
            }
        }
        syncInteInfo(params, logMap);
    }

    /**
     * Loads the logs still waiting to sync for the given employees, sets their status to "4", and
     * saves them; the collection is saved even when it is empty.
     */
    void preDiscardSameEmployeeLog(List<Map<String, Object>> params) {
        List<Long> employeeIds = params.stream().map(item -> (Long) item.get("employeeId")).collect(Collectors.toList());
        DynamicObject[] logs = InteSyncLogRespository.queryNeedSyncLogsByEmployee(employeeIds);
        DynamicObjectCollection logCollection = new DynamicObjectCollection();
        if (logs != null && logs.length > 0) {
            for (int i = 0; i < logs.length; i++) {
                DynamicObject item = logs[i];
                item.set("status", "4");
                logCollection.add(item);
            }
        }
        InteSyncLogRespository.save(logCollection);
    }

    /**
     * 逐条在独立事务中同步用户时区，成功则将结果写入同步日志，失败则记录异常信息；
     * 循环结束后统一保存同步日志。
     */
    private void syncInteInfo(List<Map<String, Object>> params, Map<Long, DynamicObject> logMap) {
        // Logs are saved at the end only if at least one param carried a userId.
        boolean isNeedLog = false;
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            if (param.containsKey("userId")) {
                isNeedLog = true;
                Long userId = (Long)param.get("userId");
                Long employeeId = (Long)param.get("employeeId");
                String timeZone = (String)param.get("timezone");
                // Each user update runs in its own transaction, so a failure rolls back only that
                // update; the loop continues, and the error text goes into that employee's log
                // object in memory.
                try (TXHandle handle = TX.requiresNew("syncTimeZoneToBosUser")) {
                    try {
                        // 同步用户时区
                        Map<String, Object> result = InteServiceHelper.updateUserTimeZone(userId, timeZone);
                        // 将结果记录到同步日志中
                        DynamicObject currentLog = logMap.get(employeeId);
                        InteSyncLogBuilder.parseResultAndLog(result, currentLog);
                    } catch (Exception e) {
                        LOG.error("syncTimeZoneToBosUser error : {} , {}", userId, timeZone);
                        LOG.error("syncTimeZoneToBosUser error info:", e);
                        InteSyncLogBuilder.parseExceptionLog(ExceptionUtils.getStackTrace(e), logMap.get(employeeId));
                        handle.markRollback();
                    }
                }
            }
        }
        // The save runs outside the per-user transactions, so a rolled-back update keeps its
        // recorded error. Every log in the map is saved, including logs for employees without
        // a user.
        if (isNeedLog) {
            DynamicObjectCollection logCollection = new DynamicObjectCollection();
            logMap.values().forEach(dy -> logCollection.add(dy));
            InteSyncLogRespository.save(logCollection);
        }
    }

    /**
     * Sends the ids under the key "employee". When "success" is false, an empty map comes back, so
     * no param gets a userId and nothing is updated.
     */
    private Map<Long, Long> queryUserRel(List<Long>employeeIds) {
        Map<String, List<Long>> idMaps = new HashMap<>();
        idMaps.put("employee", employeeIds);
        Map<String, Object> result = PersonServiceImpl.getInstance().getUserIdByPersonInfo(idMaps);

        boolean isSuccess = (boolean) result.get("success");
        Map<Long, Long> userRelMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
        if (!isSuccess) {
            LOG.error("HRPIInteServiceImpl.queryUserRel error");
            return userRelMap;
        }
        // data is keyed by employee id, and each value's "user" entry holds the user id.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) result.get("data");
        if (!CollectionUtils.isEmpty(data)) {
            for (Map.Entry<Long, Map<String, Object>> entry : data.entrySet()) {
                Map<String, Object> entryValue = entry.getValue();
                userRelMap.put(entry.getKey(), (Long)entryValue.get("user"));
            }
        }

        return userRelMap;
    }
}
