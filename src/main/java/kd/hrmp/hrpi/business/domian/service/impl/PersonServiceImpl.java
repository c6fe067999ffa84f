package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 人员服务：人员信息与平台用户的对应关系
 */
public class PersonServiceImpl {

    private PersonServiceImpl() {
    }

    private static class PersonServiceImplHolder {
        private static final PersonServiceImpl instance = new PersonServiceImpl();
    }

    public static PersonServiceImpl getInstance() {
        return PersonServiceImplHolder.instance;
    }

    /**
     * Finds the platform users of persons, employees or users through the enabled person-user
     * relations. Each key of idMaps names the relation field ("person", "employee", "user") its ids
     * are matched against. The result holds "success" and, under "data", a map from each matched id
     * to {user, person, employee}; an id without an enabled relation is left out, and the first
     * relation found wins.
     */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<String, Object> result = new HashMap<>(4);
        if (idMaps == null || idMaps.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "idMaps is empty");
            return result;
        }
        Map<Long, Map<String, Object>> data = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : idMaps.entrySet()) {
            QFilter filter = new QFilter(entry.getKey(), "in", entry.getValue());
            filter.and(QFilterUtil.getEnable());
            for (DynamicObject rel : HRPIBosUserRepository.getUserIdByPersonInfo(filter)) {
                Map<String, Object> userInfo = new HashMap<>(4);
                userInfo.put("user", rel.getLong("user"));
                userInfo.put("person", rel.getLong("person"));
                userInfo.put("employee", rel.getLong("employee"));
                data.putIfAbsent(rel.getLong(entry.getKey()), userInfo);
            }
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
