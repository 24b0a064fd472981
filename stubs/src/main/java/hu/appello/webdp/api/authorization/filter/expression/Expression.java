/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization.filter.expression;

import java.io.Serializable;

/** A filter expression that renders itself as JPQL over the root alias. */
public interface Expression extends Serializable {

    /** The JPQL text of the expression; fields are prefixed with {@code alias}. */
    String toJpql(String alias);
}
