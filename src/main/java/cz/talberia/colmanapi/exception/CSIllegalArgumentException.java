package cz.talberia.colmanapi.exception;

/**
 * Business data that a batch cannot process, with the error code it is logged under and,
 * optionally, the item it is about.
 */
public class CSIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final transient Object item;

    public CSIllegalArgumentException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public CSIllegalArgumentException(String errorCode, String message, Object item) {
        super(message != null ? message : errorCode);
        this.errorCode = errorCode;
        this.item = item;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getItem() {
        return item;
    }
}
