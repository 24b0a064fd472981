/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.exception;

import javax.ejb.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import hu.appello.webdp.util.BaseException;

/** Validation failure of the API layer carrying {@link ValidationMessage}s. */
@ApplicationException(rollback = true)
public class ValidationException extends BaseException {

    private static final long serialVersionUID = 1L;

    private final List<ValidationMessage> validationMessages = new ArrayList<>();

    public ValidationException() {
        super();
    }

    public ValidationException(ValidationMessage message) {
        super(message == null ? null : message.getMessageUnivId());
        if (message != null) {
            validationMessages.add(message);
        }
    }

    public ValidationException(String messageUnivId, boolean isWarning, Object... messageParameters) {
        this(new ValidationMessage(messageUnivId, messageParameters));
    }

    public ValidationException(String fieldName, String fieldNameUniv, String messageUnivId, Object... messageParameters) {
        this(new ValidationMessage(fieldName, fieldNameUniv, messageUnivId, messageParameters));
    }

    public List<ValidationMessage> getValidationMessages() {
        return validationMessages;
    }

    public void addValidationMessage(ValidationMessage message) {
        validationMessages.add(message);
    }

    public void addValidationMessage(String fieldName, String fieldNameUniv, String messageUnivId, Object... messageParameters) {
        validationMessages.add(new ValidationMessage(fieldName, fieldNameUniv, messageUnivId, messageParameters));
    }

    /** Throws this exception when it holds any message. */
    public void throwThis() {
        if (!validationMessages.isEmpty()) {
            throw this;
        }
    }

    @Override
    public String getMessage() {
        return validationMessages.isEmpty() ? super.getMessage() : validationMessages.toString();
    }
}
