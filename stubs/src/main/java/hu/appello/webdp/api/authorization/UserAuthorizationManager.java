/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.authorization;

import javax.ejb.Local;
import hu.appello.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.appello.webdp.model.authorization.Authorizable;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;

/** Grants rights to users. */
@Local
public interface UserAuthorizationManager {

    /** The right of the user to {@code authorizable}, or null when the user has none. */
    AuthorizationData authorize(Long userId, Authorizable authorizable);

    /** Checks the right on one entity; {@link UnauthorizedAccessException} when refused. */
    void authorizeBusinessEntity(AuthorizationData authorizationData, BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext context)
            throws UnauthorizedAccessException;
}
