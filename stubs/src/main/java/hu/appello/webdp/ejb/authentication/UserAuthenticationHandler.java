/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.authentication;

import java.util.Map;

import hu.appello.webdp.api.authentication.exception.AuthenticationException;
import hu.appello.webdp.model.user.User;

/** Signs a user in: the user, or {@link AuthenticationException}. */
public interface UserAuthenticationHandler {

    User authenticate(String userName, String password, Map<?, ?> params) throws AuthenticationException;

    boolean isUserActive(User user);

    void logout(User user);
}
