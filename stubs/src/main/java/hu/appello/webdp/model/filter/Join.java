/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.filter;

import java.io.Serializable;

/** A join of a query along a property path ({@code a.b}), fetched unless told otherwise. */
public class Join implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum JoinType {
        INNER, LEFT
    }

    private final String propertyId;
    private final JoinType joinType;
    private final boolean fetch;

    public Join(String propertyId) {
        this(propertyId, JoinType.LEFT, true);
    }

    public Join(String propertyId, JoinType joinType, boolean fetch) {
        this.propertyId = propertyId;
        this.joinType = joinType;
        this.fetch = fetch;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public boolean isFetch() {
        return fetch;
    }
}
