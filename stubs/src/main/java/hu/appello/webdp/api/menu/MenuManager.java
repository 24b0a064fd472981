/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.menu;

import javax.ejb.Local;

/** The application menu. */
@Local
public interface MenuManager {

    /** Called when a user signed in: the menu of that user is built anew. */
    void userAuthenticate(String loginName);
}
