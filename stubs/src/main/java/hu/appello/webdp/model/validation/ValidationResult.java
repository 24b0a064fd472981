/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.validation;

import java.io.Serializable;
import java.util.Arrays;

/** One validation finding: the universal-language id of its message, its parameters, and whether it is only a warning. */
public class ValidationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String validationMessageUnivId;
    private boolean warning;
    private Object[] messageParameters;
    private String fieldName;
    private String fieldNameUniv;

    public ValidationResult() {
    }

    public ValidationResult(String validationMessageUnivId) {
        this(validationMessageUnivId, false);
    }

    public ValidationResult(String validationMessageUnivId, Object[] messageParameters) {
        this(validationMessageUnivId, false, messageParameters);
    }

    public ValidationResult(String validationMessageUnivId, String... messageParameters) {
        this(validationMessageUnivId, false, (Object[]) messageParameters);
    }

    public ValidationResult(String validationMessageUnivId, boolean warning, Object... messageParameters) {
        this.validationMessageUnivId = validationMessageUnivId;
        this.warning = warning;
        this.messageParameters = messageParameters;
    }

    public String getValidationMessageUnivId() {
        return validationMessageUnivId;
    }

    public void setValidationMessageUnivId(String validationMessageUnivId) {
        this.validationMessageUnivId = validationMessageUnivId;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    public void setMessageParameters(Object[] messageParameters) {
        this.messageParameters = messageParameters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNameUniv() {
        return fieldNameUniv;
    }

    public void setFieldNameUniv(String fieldNameUniv) {
        this.fieldNameUniv = fieldNameUniv;
    }

    @Override
    public String toString() {
        return validationMessageUnivId + (messageParameters == null ? "" : Arrays.toString(messageParameters));
    }
}
