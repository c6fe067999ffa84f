/*
 * Base for repositories tied to one entity: the subclass passes the entity number once, and the
 * helper built from it serves all later reads and writes.
 */
package kd.hrmp.hrpi.business.domian.repository;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 资源库基类：绑定一个实体的服务帮助类
 */
public abstract class HRPIBaseRepository {

    /**
     * Not final, so a subclass may replace it.
     */
    protected HRBaseServiceHelper serviceHelper;

    public HRPIBaseRepository(String entityNumber) {
        this.serviceHelper = new HRBaseServiceHelper(entityNumber);
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }
}
