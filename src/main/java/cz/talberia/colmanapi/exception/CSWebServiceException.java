package cz.talberia.colmanapi.exception;

import javax.ejb.ApplicationException;

/**
 * A web-service call must answer with an error: the message plus the error objects to report.
 */
@ApplicationException
public class CSWebServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient Object[] errors;

    public CSWebServiceException(String message, Object[] errors) {
        super(message);
        this.errors = errors == null ? new Object[0] : errors;
    }

    public Object[] getErrors() {
        return errors;
    }
}
