/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.filter;

import java.io.Serializable;

/** Ordering of a query by one property. */
public class OrderBy implements Serializable {

    private static final long serialVersionUID = 1L;

    private String propertyId;
    private boolean ascending = true;

    public OrderBy() {
    }

    public OrderBy(String propertyId, boolean ascending) {
        this.propertyId = propertyId;
        this.ascending = ascending;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public boolean isAscending() {
        return ascending;
    }
}
