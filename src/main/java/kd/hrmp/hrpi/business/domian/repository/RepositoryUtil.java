package kd.hrmp.hrpi.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Queries of any entity by its number.
 */
public class RepositoryUtil {

    private RepositoryUtil() {
    }

    public static DynamicObject[] getDynamicObjectCollection(String selectFields, String entityName, QFilter[] filters) {
        return getDynamicObjectCollection(selectFields, null, entityName, filters, null);
    }

    /**
     * The records of the entity that pass the filters, ordered by orderBy when given.
     *
     * @param algoKey the caller's name for the query, used only in logs by the platform
     */
    public static DynamicObject[] getDynamicObjectCollection(String selectFields, String algoKey, String entityName,
        QFilter[] filters, String orderBy) {
        return new HRBaseServiceHelper(entityName).query(selectFields, filters, orderBy);
    }
}
