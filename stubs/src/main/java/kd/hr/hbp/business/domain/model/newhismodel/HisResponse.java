/* Stand-in for the HR base layer (kd.hr.hbp): the answer of a history-model call: code "200" with data, or an error code with its message. Not the platform's code. */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private final String code;
    private final String errorMessage;
    private final T data;

    private HisResponse(String code, String errorMessage, T data) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public static <T> HisResponse<T> success(T data) {
        return new HisResponse<>("200", null, data);
    }

    public static <T> HisResponse<T> error(String errorMessage) {
        return new HisResponse<>("500", errorMessage, null);
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
