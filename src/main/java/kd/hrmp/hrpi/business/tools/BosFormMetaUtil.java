/*
 * Looks up a form's metadata record by its number, splits its comma-separated inherit path into
 * ids, and resolves those ids back to form numbers. Both queries share one helper bound to
 * bos_formmeta, and the second query runs only when the path is non-empty.
 */
package kd.hrmp.hrpi.business.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class BosFormMetaUtil {

    private static HRBaseServiceHelper FORM_META_SERVICE_HELPER = new HRBaseServiceHelper("bos_formmeta");

    private static String INHERIT_PATH = "inheritpath";


    public static List<String> getInheritChainByEntityNumber(String entityNumber) {
        final DynamicObject dyn = FORM_META_SERVICE_HELPER.queryOne(INHERIT_PATH, new QFilter[]{new QFilter("number", "=", entityNumber)});
        final String inheritPath = dyn.getString(INHERIT_PATH);
        if (HRStringUtils.isNotEmpty(inheritPath)) {
            // The path holds ids, not numbers, so they are matched against the id field here and
            // mapped to numbers below.
            final String[] inheritPathArr = inheritPath.split(",");
            final DynamicObject[] formMetas = FORM_META_SERVICE_HELPER.query("number,id", new QFilter[]{new QFilter("id", "in", Arrays.asList(inheritPathArr))});
            // Output follows the order the query returns records, one number per matched id.
            return Stream.of(formMetas).map(formMeta-> formMeta.getString("number")).collect(Collectors.toList());
        }
        // An empty or null inherit path yields an empty, modifiable list.
        return new ArrayList<>();
    }

}
