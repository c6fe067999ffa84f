package kd.hrmp.hrpi.common;

/**
 * 人员信息变动消息的动作标识，放在发布消息的 "actionId" 中。
 */
public interface IHRPIActionConstants {

    /** 新增或修改 */
    String ADD_UPDATE = "ADD_UPDATE";

    /** 删除 */
    String DELETE = "DELETE";
}
