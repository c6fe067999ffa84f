/* Stand-in for the host platform (kd.bos): an error of an operation on one object. Not the platform's code. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Error;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
