package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.List;
import java.util.Map;

/**
 * 负责人变更服务：每种操作类型（新增、移除、修改、废弃）各有一个实现
 */
public interface ChargePersonService {

    /**
     * Applies one group of requests of the same operatetype and returns the ids of the
     * hrpi_chargeperson records it touched.
     */
    List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam);
}
