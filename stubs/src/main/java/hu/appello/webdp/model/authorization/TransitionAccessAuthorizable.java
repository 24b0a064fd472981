/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.authorization;

/** The right to run a transition or web method, keyed {@code <entity descriptor id>/<name>}. */
public class TransitionAccessAuthorizable implements Authorizable {

    private static final long serialVersionUID = 1L;

    private final String authorizationKey;

    public TransitionAccessAuthorizable(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    @Override
    public String getAuthorizationKey() {
        return authorizationKey;
    }
}
