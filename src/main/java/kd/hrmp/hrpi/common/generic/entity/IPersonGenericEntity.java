package kd.hrmp.hrpi.common.generic.entity;

import java.util.List;

/**
 * 通用服务的待处理数据
 */
public interface IPersonGenericEntity {

    /**
     * 每个数据项的实体编码，按入参顺序，重复的编码也保留
     */
    List<String> getEntityNumberList();
}
