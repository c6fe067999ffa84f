/*
 * Contract for copying time zones taken from base locations onto platform users.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国际化信息（用户时区）同步服务
 */
public interface IInteInfoService {

    void syncTimeZoneToBosUserByBaseLocation(List<DynamicObject> baseLocations, Map<Long, DynamicObject> logMap);
}
