/* Stand-in for the host platform (kd.bos): the validators' results of an operation. Not the platform's code. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();
    private Set<Object> errorPkIds = new HashSet<>();

    public void addValidateError(String key, ValidateResult result) {
        validateErrors.put(key, result);
    }

    public List<ValidateResult> getValidateErrors() {
        return new ArrayList<>(validateErrors.values());
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.values().forEach(result -> all.addAll(result.getAllErrorInfo()));
        return all;
    }

    public Set<Object> getErrorPkIds() {
        return errorPkIds;
    }

    public void setErrorPkIds(Set<Object> errorPkIds) {
        this.errorPkIds = errorPkIds;
    }
}
