/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.filter;

/** A text filter on one property: {@code filterString}, case-insensitively or not, as a prefix or anywhere. */
public class SimpleStringFilter implements Filter {

    private static final long serialVersionUID = 1L;

    private final String propertyId;
    private final String filterString;
    private final boolean ignoreCase;
    private final boolean onlyMatchPrefix;

    public SimpleStringFilter(String propertyId, String filterString, boolean ignoreCase, boolean onlyMatchPrefix) {
        this.propertyId = propertyId;
        this.filterString = filterString;
        this.ignoreCase = ignoreCase;
        this.onlyMatchPrefix = onlyMatchPrefix;
    }

    @Override
    public String getPropertyId() {
        return propertyId;
    }

    public String getFilterString() {
        return filterString;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean isOnlyMatchPrefix() {
        return onlyMatchPrefix;
    }
}
