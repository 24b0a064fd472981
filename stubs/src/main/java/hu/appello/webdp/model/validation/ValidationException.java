/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.validation;

import javax.ejb.ApplicationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import hu.appello.webdp.util.BaseException;

/**
 * Validation failure carrying one or more {@link ValidationResult}s. Thrown, it rolls the
 * transaction back.
 */
@ApplicationException(rollback = true)
public class ValidationException extends BaseException {

    private static final long serialVersionUID = 1L;

    private final List<ValidationResult> validationResults = new ArrayList<>();

    private Long functionId;

    public ValidationException() {
        super();
    }

    public ValidationException(ValidationResult validationResult) {
        super(validationResult == null ? null : validationResult.getValidationMessageUnivId());
        if (validationResult != null) {
            validationResults.add(validationResult);
        }
    }

    public ValidationException(Collection<ValidationResult> validationResults) {
        super(validationResults == null || validationResults.isEmpty() ? null
                : validationResults.iterator().next().getValidationMessageUnivId());
        if (validationResults != null) {
            this.validationResults.addAll(validationResults);
        }
    }

    public ValidationException(String validationMessageUnivId, boolean isWarning, Object... messageParameters) {
        this(new ValidationResult(validationMessageUnivId, isWarning, messageParameters));
    }

    /** A result on one field: {@code fieldName} and {@code fieldNameUniv} say which. */
    public ValidationException(String fieldName, String fieldNameUniv, String validationMessageUnivId, Object... messageParameters) {
        this(new ValidationResult(validationMessageUnivId, false, messageParameters));
        validationResults.get(0).setFieldName(fieldName);
        validationResults.get(0).setFieldNameUniv(fieldNameUniv);
    }

    public List<ValidationResult> getValidationResults() {
        return validationResults;
    }

    public void addValidationResult(ValidationResult validationResult) {
        validationResults.add(validationResult);
    }

    public void removeValidationResult(ValidationResult validationResult) {
        validationResults.remove(validationResult);
    }

    /** The id of the transition function that raised it. */
    public Long getFunctionId() {
        return functionId;
    }

    public void setFunctionId(Long functionId) {
        this.functionId = functionId;
    }

    /** Throws this exception when it holds any result. */
    public void throwThis() {
        if (!validationResults.isEmpty()) {
            throw this;
        }
    }

    @Override
    public String getMessage() {
        return validationResults.isEmpty() ? super.getMessage() : validationResults.toString();
    }
}
