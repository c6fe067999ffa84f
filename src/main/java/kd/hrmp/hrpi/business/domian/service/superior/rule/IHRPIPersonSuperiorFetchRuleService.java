package kd.hrmp.hrpi.business.domian.service.superior.rule;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 上级领导查询规则插件，由 SuperiorRuleConfig 配置、按类名实例化
 */
public abstract class IHRPIPersonSuperiorFetchRuleService {

    /**
     * Superior-info lists keyed by the queried ids, or null when the rule has no answer.
     */
    public abstract Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel);
}
