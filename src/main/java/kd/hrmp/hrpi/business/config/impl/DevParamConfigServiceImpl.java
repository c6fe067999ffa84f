/*
 * Looks up developer parameters in hrpi_devparamconfig by key through one shared instance. Each
 * call queries the entity afresh; nothing is cached.
 */
package kd.hrmp.hrpi.business.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.config.IDevParamConfigService;

/**
 * 开发参数配置服务实现，参数存于 hrpi_devparamconfig（businesskey、businessvalue）
 */
public class DevParamConfigServiceImpl implements IDevParamConfigService {

    /**
     * The instance handed out by IDevParamConfigService.getInstance.
     */
    public static final IDevParamConfigService INSTANCE = new DevParamConfigServiceImpl();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_devparamconfig");

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        // Matches businesskey exactly and reads only businessvalue.
        DynamicObject[] params = serviceHelper.query("businessvalue",
                new QFilter[]{new QFilter("businesskey", QCP.equals, businessKey)});
        // No row gives null; when one key has several rows, the first one returned wins, and the
        // query asks for no order.
        return params.length == 0 ? null : params[0].getString("businessvalue");
    }
}
