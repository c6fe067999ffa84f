/*
 * Contract for adding, changing and deleting persons' bank cards from lists of request maps. The
 * boolean methods report success, while the Result variants take one parameter map and answer with
 * a map.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

/**
 * 人员银行卡服务
 */
public interface IPerBankCardService {

    boolean deletePerBankCard(Boolean isHasRight, List<Map<String, Object>> mapList);

    boolean addPerBankCard(List<Map<String, Object>> mapList);

    boolean modifyPerBankCard(List<Map<String, Object>> mapList);

    boolean addPerBankCardNoPer(List<Map<String, Object>> mapList);

    Map<String, Object> addPerBankCardResult(Map<String, Object> param);

    Map<String, Object> modifyPerBankCardResult(Map<String, Object> param);
}
