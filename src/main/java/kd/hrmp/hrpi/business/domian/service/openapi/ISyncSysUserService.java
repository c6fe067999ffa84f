/*
 * Declares a system-user sync for person ids and a lookup of person ids from numbers.
 */
package kd.hrmp.hrpi.business.domian.service.openapi;

import java.util.List;

/**
 * 开放接口变更后同步系统用户
 */
public interface ISyncSysUserService {

    void syncSysUser(List<Long> personIds);

    List<Long> getPersonIdsByOts(List<Object> numbers, String key, String tableEntity);
}
