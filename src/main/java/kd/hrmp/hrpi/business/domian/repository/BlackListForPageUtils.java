/*
 * Writes the blacklist operation log: one hrpi_blacklistlog record per add ("1"), remove ("2") or
 * edit ("3") of a blacklist record, saved through the caller's open transaction, so a rollback of
 * the operation also drops its log. An edit keeps the record's pre-edit snapshot, and a removal
 * keeps the removal reason and detail carried by the hpfs_rmblacklist object.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 黑名单操作日志
 */
public class BlackListForPageUtils {

    private static final BlackListForPageUtils INSTANCE = new BlackListForPageUtils();
    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("hrpi_blacklistlog");
    /**
     * Fields of a blacklist record kept in an edit's snapshot, besides its cards.
     */
    private static final String[] SNAPSHOT_FIELDS = {"number", "name", "empnumber", "phone", "email", "gender.name",
            "nation.name", "toreason.name", "reasondetail", "adminororg.name", "datasource", "issysperson"};

    private BlackListForPageUtils() {
    }

    public static BlackListForPageUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 保存黑名单操作日志
     *
     * @param operateType 1：新增，2：移除，3：编辑
     * @param blacklistDy 黑名单
     * @param otherDy 编辑前的黑名单，或移除黑名单的原因
     * @return success
     */
    public Map<String, Object> saveBlackListLog(String operateType, DynamicObject blacklistDy, DynamicObject otherDy) {
        DynamicObject log = LOG_HELPER.generateEmptyDynamicObject();
        log.set("blacklist", blacklistDy.getLong("id"));
        log.set("operatetype", operateType);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        if ("3".equals(operateType) && otherDy != null) {
            log.set("beforedata", snapshot(otherDy));
        }
        if ("2".equals(operateType) && otherDy != null) {
            log.set("rmreason", otherDy.getString("rmreasonstr"));
            log.set("rmreasondetail", otherDy.getString("rmreasondetail"));
        }
        LOG_HELPER.save(new DynamicObject[]{log});
        Map<String, Object> result = new HashMap<>(1);
        result.put("success", Boolean.TRUE);
        return result;
    }

    private String snapshot(DynamicObject blacklistDy) {
        StringBuilder snapshot = new StringBuilder();
        for (String field : SNAPSHOT_FIELDS) {
            snapshot.append(field).append('=').append(blacklistDy.getString(field)).append(';');
        }
        blacklistDy.getDynamicObjectCollection("entryentity").forEach(card -> snapshot.append(card.getBoolean("ismaincard") ? "maincard=" : "card=")
                .append(card.getString("cardtype.name")).append(' ').append(card.getString("cardnumber")).append(';'));
        return snapshot.toString();
    }
}
