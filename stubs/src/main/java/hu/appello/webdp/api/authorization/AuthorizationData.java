/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization;

import java.io.Serializable;
import java.util.Set;

/** A granted right: who, on what, through which roles. */
public class AuthorizationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long userId;
    private final String authorizationKey;
    private final Set<String> roles;

    public AuthorizationData(Long userId, String authorizationKey, Set<String> roles) {
        this.userId = userId;
        this.authorizationKey = authorizationKey;
        this.roles = roles;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
