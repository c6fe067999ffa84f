/*
 * Validates each record of a save batch by comparing its start and end dates. Any failure is
 * reported into the shared generic context, keyed by entity number and record id. The class
 * overrides the specialValidate hook of its base class. A single instance is obtained through
 * getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

public class HrpiPreworkexpGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {
    private static final Log LOGGER = LogFactory.getLog(HrpiPreworkexpGenericSaveValidateServiceImpl.class);

    /**
     * The nested Holder class is initialised on the first call. The JVM's class-initialisation
     * rules make the one instance lazy and created exactly once, even under concurrent calls.
     */
    public static HrpiPreworkexpGenericSaveValidateServiceImpl getInstance() {
        return HrpiPreworkexpGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiPreworkexpGenericSaveValidateServiceImpl INSTANCE = new HrpiPreworkexpGenericSaveValidateServiceImpl();
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            // A fresh builder per record keeps one record's messages from being reported against
            // the next record.
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                // （1）开始日期需要早于结束日期
                validateDateField(dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiPreworkexpGenericSaveValidateServiceImpl#specialValidate error!", e);
                // The exception is logged and its message becomes the record's error, so the loop
                // carries on with the remaining records. A null message is appended as the text
                // "null".
                errorMsgBuilder.append(e.getMessage());
            }
            // Only records that gathered some text are reported, so records that pass add nothing
            // to the context.
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiPreworkexpGenericSaveValidateServiceImpl#specialValidate the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * The check runs only when both dates are present; a record missing either date passes. The
     * localised message is appended when PersonGenericUtil.dateDiff(startdate, enddate) is
     * positive.
     */
    protected void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        Date startdate = dynamicObject.getDate("startdate");
        Date enddate = dynamicObject.getDate("enddate");
        if (null != startdate && null != enddate && PersonGenericUtil.dateDiff(startdate, enddate) > 0) {
            errorMsgBuilder.append(ResManager.loadKDString("开始日期必须早于结束日期。", "HrpiPreworkexpGenericSaveValidateServiceImpl_0"
                    , "hrmp-hrpi-business", new Object[0]));
        }
    }
}
