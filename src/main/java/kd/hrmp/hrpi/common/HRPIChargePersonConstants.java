package kd.hrmp.hrpi.common;

/**
 * 负责人常量
 */
public interface HRPIChargePersonConstants {
}
