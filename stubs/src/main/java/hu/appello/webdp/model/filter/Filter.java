/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.filter;

import java.io.Serializable;

/** A filter of a data source query. */
public interface Filter extends Serializable {

    /** The property the filter is on. */
    String getPropertyId();
}
