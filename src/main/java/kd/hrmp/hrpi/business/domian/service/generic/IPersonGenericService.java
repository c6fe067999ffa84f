package kd.hrmp.hrpi.business.domian.service.generic;

import java.util.Map;

/**
 * 人员通用服务接口：批量保存、校验、删除、标准保存、废弃与修订。
 * Each method takes {"data": [...], ...} and returns a map holding a Boolean "success".
 */
public interface IPersonGenericService {

    Map<String, Object> saveBatch(Map<String, Object> paramMap);

    Map<String, Object> validate(Map<String, Object> paramMap);

    Map<String, Object> deleteBatch(Map<String, Object> paramMap);

    Map<String, Object> saveBatchStandard(Map<String, Object> paramMap);

    Map<String, Object> discardBatch(Map<String, Object> paramMap);

    Map<String, Object> reviseVersionBatch(Map<String, Object> paramMap);
}
