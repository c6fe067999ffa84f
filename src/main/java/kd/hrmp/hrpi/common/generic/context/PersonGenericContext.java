/*
 * Holds one call's input and operate type, and gathers error messages as the services report them.
 * Callers then ask whether any record, or a given record, failed, and read the whole map for the
 * result.
 */
package kd.hrmp.hrpi.common.generic.context;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * 通用服务上下文的实现，由处理器工厂为每次调用创建。
 * Error messages are kept per entity number and data id; several messages for one id are joined.
 */
public class PersonGenericContext<T extends IPersonGenericEntity> implements IPersonGenericContext<T> {

    private final T personGenericEntity;
    private final PersonGenericOperateTypeEnums operateTypeEnums;
    /**
     * Entity number to data id to message. Linked maps keep the order in which errors were first
     * reported.
     */
    private final Map<String, Map<Long, String>> errorMsgMap = new LinkedHashMap<>();

    public PersonGenericContext(T personGenericEntity, PersonGenericOperateTypeEnums operateTypeEnums) {
        this.personGenericEntity = personGenericEntity;
        this.operateTypeEnums = operateTypeEnums;
    }

    @Override
    public T getPersonGenericEntity() {
        return personGenericEntity;
    }

    @Override
    public PersonGenericOperateTypeEnums getOperateTypeEnums() {
        return operateTypeEnums;
    }

    @Override
    public void addErrorMsg(String entityNumber, long id, String msg) {
        // Messages are concatenated with no separator, so "A" then "B" for one id gives "AB".
        errorMsgMap.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>()).merge(id, msg, (msg1, msg2) -> msg1 + msg2);
    }

    public boolean hasError() {
        return !errorMsgMap.isEmpty();
    }

    public boolean hasError(String entityNumber, long id) {
        // The key is tested first because get on an unknown entity returns null.
        return errorMsgMap.containsKey(entityNumber) && errorMsgMap.get(entityNumber).containsKey(id);
    }

    public Map<String, Map<Long, String>> getErrorMsgMap() {
        // Returns the live map, in the shape PersonGenericResult.result takes.
        return errorMsgMap;
    }
}
