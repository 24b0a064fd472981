/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.systemproperty;

import javax.ejb.ApplicationException;

import hu.appello.webdp.util.BaseException;

/** No system property of the asked id. */
@ApplicationException(rollback = false)
public class SystemPropertyNotFoundException extends BaseException {

    private static final long serialVersionUID = 1L;

    public SystemPropertyNotFoundException(String propertyId) {
        super("System property not found: " + propertyId);
    }
}
