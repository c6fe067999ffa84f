package kd.hrmp.hrpi.common.generic.enums;

/**
 * 通用服务的操作类型
 */
public enum PersonGenericOperateTypeEnums {
    /** 批量保存 */
    SAVEBATCH,
    /** 批量校验 */
    VALIDATE,
    /** 批量删除 */
    DELETEBATCH,
    /** 调用标准保存操作的批量保存 */
    SAVEBATCHSTANDARD,
    /** 批量废弃 */
    DISCARDBATCH,
    /** 批量修订 */
    REVISEVERSIONBATCH
}
