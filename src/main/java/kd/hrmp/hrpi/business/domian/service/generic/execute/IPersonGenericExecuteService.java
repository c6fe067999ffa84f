/*
 * Contract for one generic person operation: execute performs it, and result reports how it went.
 */
package kd.hrmp.hrpi.business.domian.service.generic.execute;

import java.util.Map;

/**
 * 通用服务处理器：执行一种操作，并给出含 Boolean "success" 的结果。
 */
public interface IPersonGenericExecuteService {

    void execute();

    Map<String, Object> result();
}
