/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.authorization;

import java.io.Serializable;

/** Something a right is asked for; its key names it, e.g. {@code <entity descriptor>/<transition>}. */
public interface Authorizable extends Serializable {

    String getAuthorizationKey();
}
