/*
 * Gives static access to three entities: platform users (bos_user), person-to-user relations
 * (hrpi_personuserrel) and synchronisation log entries (hrpi_synclog). Each entity has one shared
 * HRBaseServiceHelper that the static methods use to build QFilter queries. The sync type or
 * status type a caller passes decides whether enabled or disabled relations and users are
 * returned. One path bypasses the ORM: getBosUserByTermSql builds a parameterised SQL query
 * against t_sec_user on the "sys" route, using appendInParam to add placeholders and grow the
 * parameter array.
 */
package kd.hrmp.hrpi.business.domian.repository;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

public class HRPIBosUserRepository {

    private static final Log logger = LogFactory.getLog(HRPIBosUserRepository.class);
    /**
     * The three helpers are protected static fields, shared by all instances and subclasses and
     * also exposed through the getters below.
     */
    protected static final HRBaseServiceHelper bosUserServiceHelper = new HRBaseServiceHelper("bos_user");
    protected static final HRBaseServiceHelper personUserRelServiceHelper = new HRBaseServiceHelper("hrpi_personuserrel");
    protected static final HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper("hrpi_synclog");

    public HRPIBosUserRepository() {
    }

    public static HRBaseServiceHelper getSyncLogHelper() {
        return syncLogServiceHelper;
    }

    public static HRBaseServiceHelper getPersonUserRelHelper() {
        return personUserRelServiceHelper;
    }

    public static HRBaseServiceHelper getBosUserHelper() {
        return bosUserServiceHelper;
    }

    public static Object[] saveUser(DynamicObjectCollection dys) {
        return personUserRelServiceHelper.save(dys);
    }

    /**
     * Only users that are both not forbidden and enabled are returned; a non-null extra filter is
     * ANDed onto the number filter.
     */
    public static DynamicObject[] getBosUser(String selectProperties, List<String> numbers, QFilter qFilter) {
        QFilter qf = new QFilter("number", "in", numbers);
        QFilter statusQf = new QFilter("isforbidden", "=", "0");
        QFilter statusFilter = new QFilter("enable", "=", "1");
        if (qFilter != null) {
            qf.and(qFilter);
        }

        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf, qFilter, statusQf, statusFilter});
    }

    public static DynamicObject[] getBosUserById(String selectProperties, List<Long> pkId) {
        QFilter qf = new QFilter("id", "in", pkId);
        QFilter statusQf = new QFilter("enable", "=", "1");
        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf, statusQf});
    }

    public static DynamicObject[] getBosUserAllInfoById(List<Long> pkId) {
        QFilter qf = new QFilter("id", "in", pkId);
        return bosUserServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
    }

    public static DynamicObject[] getBosUserAllInfoByCustomerFilter(QFilter customerQFilter) {
        return bosUserServiceHelper.loadDynamicObjectArray(new QFilter[]{customerQFilter});
    }

    /**
     * type chooses the relation field ("person" or "user") that the ids are matched against; any
     * other type leaves that filter null.
     */
    public static DynamicObject[] getPersonUserRel(String type, List<Long> personIds, String statusType) {
        QFilter qf = null;
        if ("person".equals(type)) {
            qf = new QFilter(type, "in", personIds);
        } else if ("user".equals(type)) {
            qf = new QFilter(type, "in", personIds);
        }

        // For the four update or disable status types, relations are loaded whatever their enable
        // flag, since those operations must also reach disabled rows; all other status types see
        // enabled relations only.
        if (!"disableupdate".equals(statusType) && !"userupdate".equals(statusType) && !"userdisable".equals(statusType) && !"personuserreldisable".equals(statusType)) {
            QFilter statusFilter = new QFilter("enable", "=", "1");
            return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf, statusFilter});
        } else {
            return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
        }
    }

    public static DynamicObject[] getPersonUserRelBySynType(String type, List<Long> personIds, String synType) {
        QFilter qf = null;
        if ("person".equals(type)) {
            qf = new QFilter(type, "in", personIds);
        } else if ("user".equals(type)) {
            qf = new QFilter(type, "in", personIds);
        }

        QFilter statusFilter = null;
        // The back_quit, enble_bos_user and disble_bos_user sync types look only at disabled
        // relations (enable "0"), and every other sync type only at enabled ones.
        if (!"back_quit".equals(synType) && !"enble_bos_user".equals(synType) && !"disble_bos_user".equals(synType)) {
            statusFilter = new QFilter("enable", "=", "1");
        } else {
            statusFilter = new QFilter("enable", "=", "0");
        }

        return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf, statusFilter});
    }

    /**
     * Only the back_join sync type restricts the result to enabled users; other types return users
     * with the given ids whatever their enable flag.
     */
    public static DynamicObject[] getBosUserByIdAndSyn(String selectProperties, List<Long> pkId, String synType) {
        QFilter qf = new QFilter("id", "in", pkId);
        if ("back_join".equals(synType)) {
            qf.and(new QFilter("enable", "=", "1"));
        }

        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf});
    }

    /**
     * Returns only enabled relations and reads the listed fields as raw column values rather than
     * full objects.
     */
    public static DynamicObject[] getPersonIdsByUserId(List<Long> userId) {
        QFilter qf = new QFilter("user", "in", userId);
        QFilter enableQF = QFilterUtil.getEnable();
        return personUserRelServiceHelper.queryOriginalArray("personindexid,mid,user,employee,person,cmpemp,createtime", new QFilter[]{qf, enableQF});
    }

    public static DynamicObject[] getRelByPersonIds(List<Long> personIds) {
        QFilter qf = new QFilter("person", "in", personIds);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        return personUserRelServiceHelper.queryOriginalArray("personindexid,mid,user,employee,person,cmpemp", new QFilter[]{qf, statusFilter});
    }

    public static DynamicObject[] getUserIdByPersonInfo(QFilter qFilter) {
        return personUserRelServiceHelper.queryOriginalArray("id,personindexid,mid,user,employee,person,cmpemp", new QFilter[]{qFilter});
    }

    public static DynamicObject[] getUserRelateByPersonInfo(QFilter qFilter) {
        return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public static void saveSyncLog(DynamicObjectCollection dynamicObjects) {
        syncLogServiceHelper.save(dynamicObjects);
    }

    /**
     * Returns one batch of pending entries (status "0", at most two tries) with ids above the
     * given id, ordered by id and capped at batchCount rows. Passing the largest id of one batch
     * as the next id continues the scan: for example, id 0 and batchCount 100 first, then the
     * last returned id with the same batchCount.
     */
    public static DynamicObject[] getSyncLog(long id, int batchCount) {
        QFilter qFilter = new QFilter("id", ">", id);
        QFilter qf = new QFilter("trytime", "<=", 2);
        QFilter statusFilter = new QFilter("status", "=", "0");
        return syncLogServiceHelper.query("id,creatorid,createtime,number,trytime,status,param,rtparam,modifierid,modifytime,name,synctype", new QFilter[]{qf, statusFilter, qFilter}, "id", batchCount);
    }

    public static DynamicObject[] getSyncLogByFilter(List<String> nameList, List<String> numberList) {
        QFilter numberFilter = new QFilter("number", "in", numberList);
        QFilter nameFilter = new QFilter("name", "in", nameList);
        // Only entries created within the last four days, counted back from the current time, are
        // matched.
        Date date = HRDateTimeUtils.addDay(new Date(), -4L);
        QFilter qFilter = new QFilter("createtime", ">=", date);
        return syncLogServiceHelper.loadDynamicObjectArray(new QFilter[]{numberFilter, nameFilter, qFilter});
    }

    public static DynamicObject[] getSyncLogByIds(List<Long> pkIds) {
        QFilter qf = new QFilter("id", "in", pkIds);
        return syncLogServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
    }

    public static DynamicObject[] getBosUserInfo(QFilter[] filters) {
        return bosUserServiceHelper.query("number,idcard,phone,email,name,isforbidden", filters);
    }

    public static DynamicObject[] getBosUserInfoOrig(QFilter[] filters) {
        return bosUserServiceHelper.queryOriginalArray("number,id", filters);
    }

    /**
     * filterField and otherFilterField name the user properties matched against the two lists;
     * both filters and the enabled check must all hold.
     */
    public static DynamicObject[] getBosUserByTerm(String selectProperties, List<String> numbers, List<String> nameList, String filterField, String otherFilterField) {
        QFilter qf = new QFilter(filterField, "in", numbers);
        QFilter nameFilter = new QFilter(otherFilterField, "in", nameList);
        QFilter statusQf = new QFilter("enable", "=", "1");
        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf, nameFilter, statusQf});
    }

    public static List<Map<String, Object>> getBosUserByTermSql(String filterField, List<String> numbers, String otherFilterField, List<String> nameList) {
        // With both lists empty no query runs and an empty list is returned; a null list counts as
        // empty here.
        if (CollectionUtils.isEmpty(numbers) && CollectionUtils.isEmpty(nameList)) {
            return new ArrayList();
        } else {
            // Only enabled rows are read; each non-empty list adds an "in" clause whose column
            // name is taken from the field argument as text, while the list values are bound as
            // parameters.
            StringBuilder sql = new StringBuilder("SELECT fid, ftruename ,fnumber,fidcard ,femail ,fphone from t_sec_user where fenable = '1'");
            Object[] paramFinal = null;
            if (!CollectionUtils.isEmpty(numbers)) {
                sql.append(" and ").append(filterField).append(" in (");
                paramFinal = appendInParam(null, numbers, sql, false);
            }

            if (!CollectionUtils.isEmpty(nameList)) {
                sql.append(" and ").append(otherFilterField).append(" in (");
                // If only nameList is present, paramFinal is still null, so copyArr is false and a
                // fresh array is built; otherwise the name values are appended after the number
                // values, in the same order as the two "in" clauses.
                paramFinal = appendInParam(paramFinal, nameList, sql, paramFinal != null);
            }

            // Each row becomes a map keyed id, name, number, idcard, email and phone; the name
            // comes from the ftruename column.
            return DB.query(new DBRoute("sys"), sql.toString(), paramFinal, resultSet -> {
                List<Map<String, Object>> resultList = new ArrayList(nameList == null ? 0 : nameList.size());

                while (resultSet.next()) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                    item.put("id", resultSet.getLong("fid"));
                    item.put("name", resultSet.getString("ftruename"));
                    item.put("number", resultSet.getString("fnumber"));
                    item.put("idcard", resultSet.getString("fidcard"));
                    item.put("email", resultSet.getString("femail"));
                    item.put("phone", resultSet.getString("fphone"));
                    resultList.add(item);
                }

                return resultList;
            });
        }
    }

    /**
     * Appends "?,?,...)" for each value and returns the parameter array, either new or extended
     * from param when copyArr is true. For example, param ["a","b"] with values ["x"] gives
     * ["a","b","x"] and appends "?)". The value list must not be empty, because trimming the
     * trailing comma would then fail.
     */
    private static Object[] appendInParam(Object[] param, List<String> numbers, StringBuilder sql, boolean copyArr) {
        int size = numbers.size();
        Object[] paramFinal = null;
        if (copyArr) {
            paramFinal = Arrays.copyOf(param, param.length + size);
        } else {
            paramFinal = new Object[numbers.size()];
        }

        StringBuilder idStr = new StringBuilder();

        for (int i = 0; i < size; ++i) {
            idStr.append("?,");
            if (copyArr) {
                paramFinal[param.length + i] = numbers.get(i);
            } else {
                paramFinal[i] = numbers.get(i);
            }
        }

        // Drops the final comma and closes the clause the caller opened with " in (".
        sql.append(idStr.substring(0, idStr.length() - 1)).append(")");
        return paramFinal;
    }
}
