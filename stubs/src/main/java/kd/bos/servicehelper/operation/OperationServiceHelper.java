/*
 * Stand-in for the host platform (kd.bos): runs an entity operation on the stand-in store. "save" checks the
 * must-input fields of the schema, reports each failure on the object's pk and saves the valid objects unless
 * the option "onlyvalidate" is "true" (a new record of a history-model entity, one with boid and
 * iscurrentversion, becomes its own current version); "delete" and "donothing_delete" remove the objects;
 * any other operation changes nothing. Not the platform's code.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.stub.EntityStore;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operation, String entityNumber, DynamicObject[] objects,
        OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operation) || "donothing_delete".equals(operation)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject object : objects) {
                pks.add(object.getPkValue());
            }
            result.setBillCount(EntityStore.delete(entityNumber, pks));
            result.getSuccessPkIds().addAll(pks);
            return result;
        }
        if (!"save".equals(operation)) {
            return result;
        }
        ValidateResult errors = new ValidateResult();
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject object : objects) {
            // A zero id is set here, before the check, so an object that fails validation still
            // comes back with a new id even though it is not stored.
            if (object.getLong("id") == 0L) {
                object.set("id", EntityStore.nextId());
            }
            int before = errors.getAllErrorInfo().size();
            checkMustInput(object, object, errors);
            if (errors.getAllErrorInfo().size() == before) {
                valid.add(object);
            } else {
                result.getValidateResult().getErrorPkIds().add(object.getPkValue());
            }
        }
        result.getValidateResult().addValidateError("mustinput", errors);
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(errors.getAllErrorInfo().get(0).getMessage());
        }
        boolean onlyValidate = option != null && "true".equals(option.getVariableValue("onlyvalidate"));
        // Under onlyvalidate nothing is stamped or stored, yet the valid objects below still count
        // as successes and in the bill count.
        for (DynamicObject object : onlyValidate ? new ArrayList<DynamicObject>() : valid) {
            boolean history = object.getDynamicObjectType().getProperty("boid") != null
                && object.getDynamicObjectType().getProperty("iscurrentversion") != null;
            if (history && object.getLong("boid") == 0L) {
                object.set("boid", object.getPkValue());
                object.set("iscurrentversion", "1");
            }
        }
        if (!onlyValidate && !valid.isEmpty()) {
            EntityStore.save(entityNumber, valid.toArray(new DynamicObject[0]));
        }
        valid.forEach(object -> result.getSuccessPkIds().add(object.getPkValue()));
        result.setBillCount(valid.size());
        return result;
    }

    private static void checkMustInput(DynamicObject owner, DynamicObject object, ValidateResult errors) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            Object value = object.get(field.getName());
            if (field.isMustInput() && isEmpty(value)) {
                errors.addErrorInfo(new OperateErrorInfo(owner.getPkValue(), ErrorLevel.Error,
                    String.format("请填写“%s”。", field.getDisplayName().getLocaleValue())));
            }
            if (field instanceof EntryProp) {
                // Entry rows are checked with the same owner, so a blank field in any row is
                // reported on the pk of the top-level object.
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    checkMustInput(owner, row, errors);
                }
            }
        }
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id") == 0L;
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Base data is empty when its id is 0; anything else is empty when null or blank as text,
        // so a number 0 ("0") passes.
        return value == null || value.toString().trim().isEmpty();
    }
}
