/* Stand-in for the host platform (kd.bos): what an operation did: success, messages per object, the objects done. Not the platform's code. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private int billCount;
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(validateResult.getAllErrorInfo());
    }

    /** Adds another result's outcome, messages, counts and objects done to this one. */
    public void mergeOperateResult(OperationResult other) {
        success = success && other.isSuccess();
        if (message == null) {
            message = other.getMessage();
        }
        billCount += other.getBillCount();
        successPkIds.addAll(other.getSuccessPkIds());
        validateResult.getErrorPkIds().addAll(other.getValidateResult().getErrorPkIds());
        other.getValidateResult().getValidateErrors()
            .forEach(result -> validateResult.addValidateError("merged" + System.identityHashCode(result), result));
    }
}
