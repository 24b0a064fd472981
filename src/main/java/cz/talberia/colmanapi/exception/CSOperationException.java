package cz.talberia.colmanapi.exception;

/**
 * A batch operation failed; carries the failure it came from.
 */
public class CSOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CSOperationException(Throwable cause) {
        super(cause);
    }

    public CSOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
