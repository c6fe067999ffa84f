/* Stand-in for the host platform (kd.bos): a business error. Not the platform's code. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
