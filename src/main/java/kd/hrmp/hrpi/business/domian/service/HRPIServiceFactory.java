/*
 * Holds shared domain-service instances in static fields, created when the class first loads.
 */
package kd.hrmp.hrpi.business.domian.service;

import kd.hrmp.hrpi.business.domian.service.impl.SynChargeToUserServiceImpl;

/**
 * 人员信息领域服务工厂
 */
public class HRPIServiceFactory {

    /**
     * One instance shared by every caller.
     */
    public static final ISynChargeToUserService synChargeToUserService = new SynChargeToUserServiceImpl();
}
