package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

/**
 * Blacklist service: lookups that answer blacklist records flattened into maps, and batch add,
 * edit, delete and match operations that answer a map with success, message, data and usually a
 * code ("300" all success, "301" partial success or no data, "302" input rejected, "303" bad
 * criteria, "304" failure).
 */
public interface BlackListService {

    List<Map<String, Object>> queryBlackListByPid(Long pid, String property);

    List<Map<String, Object>> queryBlackListByCardInfo(String name, Long cardId, String cardNum);

    List<Map<String, Object>> queryBlackListByContactNum(String name, String property, String contactNum);

    List<Map<String, Object>> queryBlackListByFields(Map<String, Object> paramMap);

    Map<String, Object> newBlackList(List<Map<String, Object>> paramList);

    Map<String, Object> newBlackListForSysPerson(List<Map<String, Object>> paramList);

    Map<String, Object> editBlackList(List<Map<String, Object>> paramList);

    Map<String, Object> deleteBlackList(Map<String, Object> paramMap);

    Map<String, Object> getBlacklistInfo(Map<String, Object> paramMap);
}
