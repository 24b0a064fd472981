/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model;

import java.io.Serializable;

/** Something with an identifier. */
public interface Identifiable<ID extends Serializable> {

    ID getId();

    void setId(ID id);
}
