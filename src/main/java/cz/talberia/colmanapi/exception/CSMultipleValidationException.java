package cz.talberia.colmanapi.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Several validation findings about the data a batch step processed, logged one entry each.
 */
public class CSMultipleValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<CSValidationMessage> validationMessages;

    public CSMultipleValidationException(List<CSValidationMessage> validationMessages) {
        super(String.valueOf(validationMessages));
        this.validationMessages = validationMessages == null ? new ArrayList<CSValidationMessage>() : validationMessages;
    }

    public List<CSValidationMessage> getValidationMessages() {
        return validationMessages;
    }
}
