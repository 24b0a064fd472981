/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization.exception;

import javax.ejb.ApplicationException;

import hu.appello.webdp.util.BaseException;

/** Access refused. */
@ApplicationException(rollback = false)
public class UnauthorizedAccessException extends BaseException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedAccessException(String message) {
        super(message);
    }
}
