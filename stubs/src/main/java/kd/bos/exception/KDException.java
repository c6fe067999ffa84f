/* Stand-in for the host platform (kd.bos): the platform's unchecked exception, with its error code. Not the platform's code. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        return message != null && args != null && args.length > 0 ? String.format(message, args) : message;
    }
}
