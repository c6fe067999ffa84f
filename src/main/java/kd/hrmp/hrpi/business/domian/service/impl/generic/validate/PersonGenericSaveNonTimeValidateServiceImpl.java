/*
 * Gives every entity one validation entry point: validate calls specialValidate, which does
 * nothing here. This class therefore accepts any collection, and subclasses add the checks.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * 通用保存校验类：各实体的校验类重写 specialValidate，把错误记入上下文。
 */
public class PersonGenericSaveNonTimeValidateServiceImpl {

    /**
     * validate adds nothing before or after the hook, so overriding specialValidate is enough.
     */
    public void validate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        specialValidate(entityNumber, dyColl, personGenericContext);
    }

    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }
}
