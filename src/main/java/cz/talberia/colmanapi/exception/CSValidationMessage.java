/*
 * Immutable value: all four fields are final and set once by the constructor, which accepts null
 * for any of them. The item field is transient, so it is dropped when the message is serialized
 * and comes back null, while the code, text and severity survive.
 */
package cz.talberia.colmanapi.exception;

import java.io.Serializable;

/**
 * One finding of a batch's data validation: its code, text, the item it is about and how severe
 * it is.
 */
public class CSValidationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ValidationSeverity {
        ERROR,
        WARNING
    }

    private final String errorCode;
    private final String errorMessage;
    private final transient Object item;
    private final ValidationSeverity severity;

    public CSValidationMessage(String errorCode, String errorMessage, Object item, ValidationSeverity severity) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.item = item;
        this.severity = severity;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Object getItem() {
        return item;
    }

    public ValidationSeverity getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        // Joins code and text as "code: text"; a null part prints as null, so code E1 with null
        // text gives "E1: null".
        return errorCode + ": " + errorMessage;
    }
}
