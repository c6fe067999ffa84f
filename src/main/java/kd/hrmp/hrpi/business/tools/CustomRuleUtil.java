/*
 * Recomputes the latest-record flag for one entity's batch rows against the rows already stored
 * for the same employees. Batch rows and stored rows outside the batch are pooled, and the latest
 * start date wins per employee. The winner's business id then sets the flag on every row that
 * shares it, and only stored rows whose flag flips are written back.
 */
package kd.hrmp.hrpi.business.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * 自定义规则工具类
 */
public class CustomRuleUtil {

    /**
     * Holds static methods only, so no instance is ever made.
     */
    private CustomRuleUtil() {
    }

    /**
     * 维护是否最新记录（islatestrecord）：每个员工开始日期最晚的一条记录为最新记录，
     * 它的各个版本都标为最新，其余记录不是。The stored current rows of the same employees take
     * part; those whose flag changes are saved, the batch rows are saved by the caller.
     */
    public static void processOfLatestRecord(String entityNumber, DynamicObjectCollection dyColl) {
        // Read as base-data ids; a row with no employee maps to employee 0.
        Set<Long> employeeIds = dyColl.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee")).collect(Collectors.toSet());
        Set<Long> batchBoIds = dyColl.stream().map(PersonGenericUtil::getBoId).collect(Collectors.toSet());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "in", employeeIds));
        // The extra filter from QFilterUtil.getCurrentQf() is added only for entities that have an
        // iscurrentversion field.
        if (EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("iscurrentversion")) {
            filters.add(QFilterUtil.getCurrentQf());
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Stored rows with the batch's business ids are dropped, so an older stored version of a
        // row being saved cannot win against it or be flagged apart from it.
        List<DynamicObject> storedDys = Arrays.stream(helper.loadDynamicObjectArray(filters.toArray(new QFilter[0])))
                .filter(dy -> !batchBoIds.contains(PersonGenericUtil.getBoId(dy))).collect(Collectors.toList());
        List<DynamicObject> allDys = new ArrayList<>(dyColl);
        allDys.addAll(storedDys);
        Comparator<DynamicObject> byStartdate = Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
        // Merge keeps the later start date. On a tie the row met first stays, and batch rows come
        // first, so a batch row beats a stored row with the same date. A null start date loses to
        // any date. Example: a batch row at day 20 and a stored row at day 30 for one employee
        // leave the stored row as latest.
        Map<Long, DynamicObject> latestMap = allDys.stream().collect(Collectors.toMap(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee"),
                dy -> dy, (dy1, dy2) -> byStartdate.compare(dy2, dy1) > 0 ? dy2 : dy1));
        Set<Long> latestBoIds = latestMap.values().stream().map(PersonGenericUtil::getBoId).collect(Collectors.toCollection(HashSet::new));
        // Batch rows are only flagged here and not saved.
        dyColl.forEach(dy -> dy.set("islatestrecord", latestBoIds.contains(PersonGenericUtil.getBoId(dy))));
        List<DynamicObject> changedDys = new ArrayList<>();
        for (DynamicObject storedDy : storedDys) {
            boolean latest = latestBoIds.contains(PersonGenericUtil.getBoId(storedDy));
            if (storedDy.getBoolean("islatestrecord") != latest) {
                storedDy.set("islatestrecord", latest);
                changedDys.add(storedDy);
            }
        }
        // Avoids a save call when no stored flag changed.
        if (!changedDys.isEmpty()) {
            helper.save(changedDys.toArray(new DynamicObject[0]));
        }
    }
}
