package cz.talberia.colmanejb.notification;

/**
 * NotificationErrorItem holds parameters and UNIV ID for notification error.
 *
 */
public class NotificationErrorItem {
    private String univId;
    private Object[] params;

    /**
     * Constructor with univ id and notification message parameters array as arguments.
     * @param univId notification univ id of an error
     * @param params notification parameters
     */
    public NotificationErrorItem(String univId, Object... params) {
        // When called with no parameters, params is an empty array, not null.
        this.univId = univId;
        // The array is stored by reference, so a caller that passes an explicit array shares it
        // with this item and with getParams().
        this.params = params;
    }

    /**
     * Getter for univId.
     * @return String
     */
    public String getUnivId() {
        return univId;
    }

    /**
     * Setter for univId.
     * @param univId univ id of an notification error
     */
    public void setUnivId(String univId) {
        this.univId = univId;
    }

    /**
     * Getter for params.
     * @return Object[]
     */
    public Object[] getParams() {
        return params;
    }

    /**
     * Setter for params.
     * @param params notification parameters
     */
    public void setParams(Object[] params) {
        this.params = params;
    }
}
