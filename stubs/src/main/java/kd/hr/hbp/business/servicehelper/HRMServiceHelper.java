/* Stand-in for the host platform (kd.hr.hbp): calls into other HR apps, answered from the stand-in store. Not the platform's code. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Answers the two calls the module makes: the cooperating org of each org (entity
 * haos_orgteamcooprel) and all parent relations of work roles (entity hbpm_rolerelation).
 */
public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String call = appId + "." + serviceName + "." + methodName;
        if ("haos.IHAOSOrgTeamService.batchGetSupOrgTeamInfo".equals(call)) {
            return batchGetSupOrgTeamInfo((List<Long>) args[0], (Date) args[1], (Long) args[2]);
        }
        if ("hbpm.IWorkRoleService.queryAllParentRelations".equals(call)) {
            return queryAllParentRelations((Date) args[0], (List<Long>) args[1], (Long) args[2]);
        }
        throw new UnsupportedOperationException("no stand-in for " + call);
    }

    /**
     * Rows {orgTeamId, coopOrgTeamId} for each relation of the given type in effect on the date.
     */
    private static List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgIds, Date date, Long coopType) {
        DynamicObject[] rels = new HRBaseServiceHelper("haos_orgteamcooprel").query("orgteam,cooporgteam",
                new QFilter[]{new QFilter("orgteam", QCP.in, orgIds), new QFilter("cooptype", QCP.equals, coopType),
                        new QFilter("bsed", QCP.less_equals, date), new QFilter("bsled", QCP.large_equals, date)});
        List<Map<String, Object>> rows = new ArrayList<>(rels.length);
        for (DynamicObject rel : rels) {
            Map<String, Object> row = new HashMap<>(2);
            row.put("orgTeamId", rel.getLong("orgteam.id"));
            row.put("coopOrgTeamId", rel.getLong("cooporgteam.id"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * {"success": true, "data": relations}: the relations of the given type in effect on the date
     * from each role up to its parent, then from that parent up, until no role has a parent.
     */
    private static Map<String, Object> queryAllParentRelations(Date date, List<Long> roleIds, Long relationType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_rolerelation");
        List<DynamicObject> data = new ArrayList<>();
        Set<Long> visited = new HashSet<>(roleIds);
        List<Long> current = new ArrayList<>(roleIds);
        while (!current.isEmpty()) {
            DynamicObject[] rels = helper.query("role,parentrole,relationtype,bsed,bsled",
                    new QFilter[]{new QFilter("role", QCP.in, current), new QFilter("relationtype", QCP.equals, relationType),
                            new QFilter("bsed", QCP.less_equals, date), new QFilter("bsled", QCP.large_equals, date)});
            current = new ArrayList<>();
            for (DynamicObject rel : rels) {
                data.add(rel);
                if (visited.add(rel.getLong("parentrole.id"))) {
                    current.add(rel.getLong("parentrole.id"));
                }
            }
        }
        Map<String, Object> reply = new HashMap<>(2);
        reply.put("success", Boolean.TRUE);
        reply.put("data", data);
        return reply;
    }
}
