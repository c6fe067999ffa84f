/*
 * Stand-in for the host platform (kd.hr.hbp): service length of labor-relation records, computed in
 * memory from their dates and adjustment. Not the platform's code.
 */
package kd.hr.hbp.business.servicehelper.hr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;

public class HRServiceLengthCalculateHelper {

    private HRServiceLengthCalculateHelper() {
    }

    /**
     * Sets servicelength on each record that has a startdate: the years from startdate to its
     * enddate (or today, when the record has not ended yet) plus adjustlength, at the scale of the
     * record type's servicelength field.
     */
    public static void calcServiceLength4EmpentrelDys(List<DynamicObject> empentrelDys) {
        Date today = new Date();
        for (DynamicObject dy : empentrelDys) {
            Date startdate = dy.getDate("startdate");
            if (startdate == null) {
                continue;
            }
            Date enddate = dy.getDate("enddate");
            Date end = enddate == null || enddate.after(today) ? today : enddate;
            DecimalProp prop = (DecimalProp) EntityMetadataCache.getDataEntityType(dy.getDataEntityType().getExtendName())
                    .getProperties().get("servicelength");
            BigDecimal years = end.before(startdate) ? BigDecimal.ZERO
                    : HRPerserlenHelper.calcYearsDiffNew(end, startdate, prop == null ? 1 : prop.getScale());
            BigDecimal adjust = dy.getBigDecimal("adjustlength");
            dy.set("servicelength", adjust == null ? years : years.add(adjust));
        }
    }
}
