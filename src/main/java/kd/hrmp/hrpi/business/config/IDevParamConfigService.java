package kd.hrmp.hrpi.business.config;

import kd.hrmp.hrpi.business.config.impl.DevParamConfigServiceImpl;

/**
 * 开发参数配置服务
 */
public interface IDevParamConfigService {

    static IDevParamConfigService getInstance() {
        return DevParamConfigServiceImpl.INSTANCE;
    }

    /**
     * The value configured for the key, or null when there is none.
     */
    String queryBusinessValueByBusinessKey(String businessKey);
}
