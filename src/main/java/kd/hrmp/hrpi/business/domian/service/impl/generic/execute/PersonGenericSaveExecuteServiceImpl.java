/*
 * Drives one save-type batch. Entity collections are taken from the save entity in list order, and
 * for each entity the factory supplies the rule and validation services. Those services and this
 * class share the context, which carries the operation type and an error map keyed by entity
 * number and row id. getValidData reads that map to drop failed rows, and result turns it into the
 * reply.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.execute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericFactory;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

/**
 * 保存类操作（保存、校验、标准保存、修订）的处理器。
 * Runs, for every entity of the batch: init rules, validation, then (not for VALIDATE) custom and
 * common rules, storing, the relate data the rules produced, and the after rules. Everything runs in
 * one transaction; with mustAllSuccess (the default) any error rolls it all back, otherwise the rows
 * without errors are stored. SAVEBATCHSTANDARD stores through the standard "save" operation, whose
 * must-input errors are reported like validation errors.
 */
public class PersonGenericSaveExecuteServiceImpl implements IPersonGenericExecuteService {

    private final PersonGenericContext<PersonGenericSaveEntity> context;

    public PersonGenericSaveExecuteServiceImpl(PersonGenericContext<PersonGenericSaveEntity> context) {
        this.context = context;
    }

    @Override
    public void execute() {
        PersonGenericSaveEntity saveEntity = context.getPersonGenericEntity();
        PersonGenericOperateTypeEnums operateTypeEnums = context.getOperateTypeEnums();
        Map<String, DynamicObjectCollection> dataMap = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of getEntityNumberList, so every rule and save step below
        // handles the entities in that order.
        saveEntity.getEntityNumberList().forEach(entityNumber -> dataMap.put(entityNumber, saveEntity.getHisDyns(entityNumber)));
        try (TXHandle txHandle = TX.required()) {
            try {
                // 新数据（无id或尚未存入）先取id，规则与错误信息都按id对应
                dataMap.forEach(PersonGenericSaveExecuteServiceImpl::setNewRecords);
                // Init rules run on all rows before any validation, so validators see the values
                // the rules fill in.
                dataMap.forEach((entityNumber, dyColl) -> PersonGenericFactory.getRuleService(entityNumber).initRuleExecute(entityNumber, dyColl, context));
                dataMap.forEach((entityNumber, dyColl) -> PersonGenericFactory.getValidateService(entityNumber).validate(entityNumber, dyColl, context));
                // 校验操作与必须全部成功时的校验错误：此时尚未写入任何数据
                if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums) {
                    // VALIDATE also runs the after rules over all rows, failed or not, and returns
                    // without storing anything itself.
                    dataMap.forEach((entityNumber, dyColl) -> PersonGenericFactory.getRuleService(entityNumber).afterSaveRuleExecute(entityNumber, dyColl, context));
                    return;
                }
                if (context.hasError() && saveEntity.isMustAllSuccess()) {
                    return;
                }
                Map<String, DynamicObjectCollection> validDataMap = new LinkedHashMap<>();
                // After the check above, errors reach this point only when mustAllSuccess is off,
                // and then the failed rows are dropped per entity.
                dataMap.forEach((entityNumber, dyColl) -> validDataMap.put(entityNumber, getValidData(entityNumber, dyColl)));
                validDataMap.forEach((entityNumber, dyColl) -> {
                    // An entity whose rows all failed gets neither save rules nor storage.
                    if (!dyColl.isEmpty()) {
                        // Save rules run right before storing so values they set are written. They
                        // may also add entries to the save entity's relate data.
                        PersonGenericFactory.getRuleService(entityNumber).saveRuleExecute(entityNumber, dyColl, context);
                        save(entityNumber, dyColl, operateTypeEnums);
                    }
                });
                // Relate data is stored after every entity, whichever rows failed; empty relate
                // entries are skipped.
                saveEntity.getRelateDataEntityMap().values().stream().flatMap(List::stream).filter(relate -> !relate.isEmpty())
                        .forEach(relate -> new HRBaseServiceHelper(relate.getEntityNumber()).save(relate.getDataColl().toArray(new DynamicObject[0])));
                // This second check catches errors raised by save rules and by the standard save
                // operation. Rolling back undoes both the entities and the relate data; with
                // mustAllSuccess off the transaction commits.
                if (context.hasError() && saveEntity.isMustAllSuccess()) {
                    txHandle.markRollback();
                    return;
                }
                // After rules see only the rows that were stored.
                validDataMap.forEach((entityNumber, dyColl) -> PersonGenericFactory.getRuleService(entityNumber).afterSaveRuleExecute(entityNumber, dyColl, context));
            } catch (RuntimeException e) {
                // Any runtime failure rolls back the whole batch before being passed on.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 新数据（无id或尚未存入）：无id的取新id，并在实体有这些字段时成为它自己的当前有效版本：boid 为其id、
     * 当前版本、数据状态为空时为 "1"；已指明 boid 的数据是该业务数据的一个版本，boid 与当前版本标识不变
     */
    private static void setNewRecords(String entityNumber, DynamicObjectCollection dyColl) {
        // One query finds which of the ids are already stored. For ids [0, 5, 7] with only 5
        // stored, the rows with 0 and 7 are treated as new: 0 gets a fresh id, while 7 keeps its
        // own.
        List<Long> ids = dyColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Set<Long> storedIds = Arrays.stream(new HRBaseServiceHelper(entityNumber).query("id", new QFilter[]{new QFilter("id", "in", ids)}))
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        dyColl.stream().filter(dy -> !storedIds.contains(dy.getLong("id"))).forEach(dy -> setNewRecord(entityNumber, dy));
    }

    private static void setNewRecord(String entityNumber, DynamicObject dy) {
        if (dy.getLong("id") == 0L) {
            dy.set("id", ORM.create().genLongId(entityNumber));
        }
        // Fields are read from the row's own type, so each check follows the fields that type
        // really has.
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        if (properties.containsKey("datastatus") && HRStringUtils.isEmpty(dy.getString("datastatus"))) {
            dy.set("datastatus", "1");
        }
        if (properties.containsKey("boid")) {
            // Returning here also skips iscurrentversion, so a given version keeps the flag it
            // came with.
            if (dy.getLong("boid") != 0L) {
                return;
            }
            dy.set("boid", dy.getLong("id"));
        }
        if (properties.containsKey("iscurrentversion")) {
            dy.set("iscurrentversion", Boolean.TRUE);
        }
    }

    /**
     * 没有错误信息的数据
     */
    private DynamicObjectCollection getValidData(String entityNumber, DynamicObjectCollection dyColl) {
        // Without any error the same collection is returned, not a copy.
        if (!context.hasError()) {
            return dyColl;
        }
        DynamicObjectCollection validColl = new DynamicObjectCollection();
        // Errors are looked up by entity number and id, so a failed row in one entity does not
        // drop a row with the same id in another.
        dyColl.stream().filter(dy -> !context.hasError(entityNumber, dy.getLong("id"))).forEach(validColl::add);
        return validColl;
    }

    private void save(String entityNumber, DynamicObjectCollection dyColl, PersonGenericOperateTypeEnums operateTypeEnums) {
        DynamicObject[] dys = dyColl.toArray(new DynamicObject[0]);
        // Every type except SAVEBATCHSTANDARD writes straight through the helper, without the
        // platform save operation.
        if (PersonGenericOperateTypeEnums.SAVEBATCHSTANDARD != operateTypeEnums) {
            new HRBaseServiceHelper(entityNumber).save(dys);
            return;
        }
        // The standard save operation runs the platform's own checks, such as must-input fields,
        // and reports them in the result instead of throwing.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", entityNumber, dys, OperateOption.create());
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            // Each platform error is keyed by the row's primary key as a long, so the
            // mustAllSuccess check in execute counts it like a validation error.
            context.addErrorMsg(entityNumber, ((Number) operateInfo.getPkValue()).longValue(), operateInfo.getMessage());
        }
    }

    @Override
    public Map<String, Object> result() {
        return PersonGenericResult.result(context.getErrorMsgMap());
    }
}
