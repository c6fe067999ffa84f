package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

/**
 * Quit (resigned-employee) data of employees, for adding them to the blacklist.
 */
public interface BlackListEmpInfoService {

    /**
     * @param empIdList employee ids
     * @return a mutable map from each departed employee's id as text to a mutable map of its quit
     *         data in the keys of a blacklist record; employees with no quit data are absent
     */
    Map<String, Object> queryOutEmpInfoByEmpId(List<Long> empIdList);
}
