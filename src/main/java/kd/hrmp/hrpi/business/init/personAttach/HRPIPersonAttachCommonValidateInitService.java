/*
 * Adds a validation step that runs the target entity's save operation in validate-only mode on the
 * converted rows. Every error or validation message the operation returns is copied onto the
 * matching row. The option object is set up once per instance by the constructor and reused on
 * every call.
 */
package kd.hrmp.hrpi.business.init.personAttach;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 人员附属人员信息通用业务初始化服务（通过操作预校验）
 */
public class HRPIPersonAttachCommonValidateInitService extends HRPIPersonAttachCommonInitService {

    /**
     * A per-instance option holding the variables set in initValidateOption. The key names the
     * operation that runs against the init entity.
     */
    protected OperateOption VALIDATE_OPERATION = OperateOption.create();
    protected String VALIDATE_OPERATION_KEY = "save";

    public HRPIPersonAttachCommonValidateInitService() {
        initValidateOption();
    }

    /**
     * 自定义业务初始化校验
     * 通过初始化预校验操作完成
     *
     * @param map
     * @param dysMap
     */
    @Override
    protected void customerBusinessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        super.customerBusinessValidate(map, dysMap);
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Rows are converted the same way businessSave converts them, so the operation checks what
        // would actually be saved.
        DynamicObjectCollection dynamicObjects = convertMidData2TargetData(data);
        OperationResult operationResult = OperationServiceHelper.executeOperate(VALIDATE_OPERATION_KEY, getInitInParam().getEntityNumber(), dynamicObjects.toArray(new DynamicObject[0]),
            VALIDATE_OPERATION);
        List<IOperateInfo> allErrorOrValidateInfo;
        if (null != (allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo()) && allErrorOrValidateInfo.size() > 0) {
            // 构建map
            Map<Long, DynamicObject> dataIdMap = data.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            allErrorOrValidateInfo.forEach(errorInfo -> {
                DynamicObject item = dataIdMap.get(Long.valueOf(errorInfo.getPkValue().toString()));
                this.addErrorMsg(item, errorInfo.getMessage());
            });
        }
    }

    /**
     * Sets the variables that are passed with the operation, including onlyvalidate, so that this
     * phase runs the operation's checks.
     */
    private void initValidateOption() {
        VALIDATE_OPERATION.setVariableValue("ignorewarn", "true");
        VALIDATE_OPERATION.setVariableValue("ishasright ", "true");
        VALIDATE_OPERATION.setVariableValue("onlyvalidate", "true");
    }
}
