/*
 * Static lookups on HR base data, served by one helper bound to hbss_laborrelstatus and shared by
 * all callers.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR 基础资料资源库
 */
public class HBSSBaseDataRepository {

    private static final HRBaseServiceHelper laborRelStatusHelper = new HRBaseServiceHelper("hbss_laborrelstatus");

    /**
     * Labour-relation status id to the id of its status period (1010 in service).
     */
    public static Map<Long, Long> queryLabStatusPrd(Set<Long> laborRelStatusIds) {
        // Ids that are not found have no entry; if one id comes back twice, the merge function
        // keeps the first row's period id.
        return Arrays.stream(laborRelStatusHelper.query("id,labrelstatusprd.id",
                        new QFilter[]{new QFilter("id", QCP.in, laborRelStatusIds)}))
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("labrelstatusprd.id"), (o1, o2) -> o1));
    }
}
