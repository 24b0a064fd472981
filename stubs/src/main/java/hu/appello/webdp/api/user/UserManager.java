/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.user;

import javax.ejb.Local;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.user.User;

/** Reads and saves users (rows of {@code User}). */
@Local
public interface UserManager {

    User findUserById(Long id);

    /** The user of the login name (case-insensitive), or null. */
    User findUserByLoginName(String loginName);

    /** As {@link #findUserByLoginName(String)}; {@code onlyActive} leaves inactive users out. */
    User findUserByLoginName(String loginName, boolean onlyActive);

    User saveUser(User user, MethodExecutionContext executionContext);

    /** The language of the user, else the system default language. */
    String getUserLanguage(User user);
}
