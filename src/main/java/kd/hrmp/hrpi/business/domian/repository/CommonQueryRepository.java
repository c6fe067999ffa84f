package kd.hrmp.hrpi.business.domian.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 通用查询：按 id 加载任意实体的完整数据
 */
public class CommonQueryRepository {

    private CommonQueryRepository() {
    }

    private static class CommonQueryRepositoryHolder {
        private static final CommonQueryRepository instance = new CommonQueryRepository();
    }

    public static CommonQueryRepository getInstance() {
        return CommonQueryRepositoryHolder.instance;
    }

    /**
     * Loads the full records of the entity whose ids are given, so that reference paths such as
     * timezone.number can be read; ids not found are left out, and the result is never null.
     */
    public DynamicObject[] loadInfoByIds(String entityNumber, Collection<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
