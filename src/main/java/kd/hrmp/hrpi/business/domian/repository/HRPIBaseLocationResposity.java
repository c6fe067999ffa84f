/*
 * Loads records of the hrpi_baselocation entity as full dynamic objects, either for a set of
 * employees or for a set of primary ids. The employee lookup narrows results with the current,
 * status and init-finished filters from QFilterUtil, while the id lookup applies no filter besides
 * the ids. Each call builds its own HRBaseServiceHelper, so the methods share no state.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

public class HRPIBaseLocationResposity {

    /**
     * All four filters in the array apply together, so an employee whose only rows are not current
     * or not yet initialised yields nothing; an empty id collection gives an "in" filter with no
     * values.
     */
    public static DynamicObject[] queryEffectBaseLocation(Collection<Long> employeeIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_baselocation");
        DynamicTransformUtil.getDynamicPropString(helper.getEntityName());
        QFilter employeeIdFilter = new QFilter("employee", "in", employeeIds);
        return helper.loadDynamicObjectArray(
                new QFilter[]{employeeIdFilter, QFilterUtil.getCurrentQf(),
                        QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()}
        );
    }

    /**
     * Unlike queryEffectBaseLocation, no status or current-version filter is added, so historical or
     * disabled rows with the given ids are returned as well.
     */
    public static DynamicObject[] queryById(Collection<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_baselocation");
        DynamicTransformUtil.getDynamicPropString(helper.getEntityName());
        QFilter idFilter = new QFilter("id", "in", ids);
        return helper.loadDynamicObjectArray(
                new QFilter[]{idFilter}
        );
    }
}
