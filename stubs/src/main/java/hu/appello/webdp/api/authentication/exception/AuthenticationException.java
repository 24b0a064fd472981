/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authentication.exception;

import javax.ejb.ApplicationException;

import hu.appello.webdp.util.BaseException;

/** Sign-in refused. */
@ApplicationException(rollback = true)
public class AuthenticationException extends BaseException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
