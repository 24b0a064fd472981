package cz.talberia.colmanapi.modeling;

import javax.ejb.ApplicationException;

/**
 * A modeling request from the pricing database breaks a modeling rule: the error code to answer
 * with and the univ id of its message.
 */
@ApplicationException(rollback = true)
public class PDBValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String messageUnivId;

    public PDBValidationException(String errorCode, String messageUnivId) {
        super(errorCode);
        this.errorCode = errorCode;
        this.messageUnivId = messageUnivId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessageUnivId() {
        return messageUnivId;
    }
}
