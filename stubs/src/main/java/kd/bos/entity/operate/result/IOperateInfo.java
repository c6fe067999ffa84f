/* Stand-in for the host platform (kd.bos): one message of an operation, on one object. Not the platform's code. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();
}
