/*
 * Gives generic services the batch data and operate type, and a place to collect per-record error
 * messages.
 */
package kd.hrmp.hrpi.common.generic.context;

import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * 通用服务上下文：待处理的数据、操作类型以及收集到的错误信息。
 */
public interface IPersonGenericContext<T extends IPersonGenericEntity> {

    T getPersonGenericEntity();

    PersonGenericOperateTypeEnums getOperateTypeEnums();

    /**
     * 记录某实体某条数据的错误信息
     */
    void addErrorMsg(String entityNumber, long id, String msg);
}
