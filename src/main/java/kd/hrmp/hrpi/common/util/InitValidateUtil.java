/*
 * Shared helpers of the init (import) services: messages are posted on the batch's out-param
 * under the middle-table id that receives them, an empty message meaning the row passed, and the
 * save phase asks whether a middle id, or every middle id of a row, is still free of errors.
 * wrapCommonFieldInit fills the audit and version fields of a record the import builds itself.
 */
package kd.hrmp.hrpi.common.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;

/**
 * 初始化校验工具类
 */
public class InitValidateUtil {

    /**
     * 记录中间表数据的反馈信息，同一中间表id的多条信息依次拼接
     */
    public static void addMsg(InitOutParam outParam, Long midId, String dataId, String message) {
        Map<Long, InitOutMessage> outMessageMap = outParam.getData();
        InitOutMessage old = outMessageMap.get(midId);
        String text = null == message ? "" : message;
        if (null != old) {
            text = old.getMessage() + text;
        }
        outMessageMap.put(midId, new InitOutMessage(dataId, text));
    }

    /**
     * 中间表id没有错误信息时返回true
     */
    public static boolean checkDateStatus(Map<Long, InitOutMessage> outMessageMap, Long midId) {
        InitOutMessage outMessage = outMessageMap.get(midId);
        return null == outMessage || outMessage.isSuccess();
    }

    /**
     * 数据对应的所有中间表id都没有错误信息时返回true
     */
    public static boolean checkDateStatus(Map<Long, InitOutMessage> outMessageMap, Map<Long, HashSet<Long>> idmapping, DynamicObject data) {
        Set<Long> midIds = idmapping.get(data.getLong("id"));
        return null == midIds || midIds.stream().allMatch(midId -> checkDateStatus(outMessageMap, midId));
    }

    /**
     * 新建数据补充创建人、修改人、时间及当前版本、数据状态字段
     */
    public static void wrapCommonFieldInit(DynamicObject newRecord) {
        DataEntityPropertyCollection properties = newRecord.getDataEntityType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        setIfPresent(newRecord, properties, "creator", userId);
        setIfPresent(newRecord, properties, "modifier", userId);
        setIfPresent(newRecord, properties, "createtime", now);
        setIfPresent(newRecord, properties, "modifytime", now);
        setIfPresent(newRecord, properties, "iscurrentversion", "1");
        setIfPresent(newRecord, properties, "datastatus", "1");
    }

    private static void setIfPresent(DynamicObject record, DataEntityPropertyCollection properties, String field, Object value) {
        if (properties.containsKey(field)) {
            record.set(field, value);
        }
    }
}
