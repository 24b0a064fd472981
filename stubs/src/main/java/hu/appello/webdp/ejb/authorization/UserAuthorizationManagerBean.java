/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.authorization;

import java.util.HashSet;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import hu.appello.webdp.api.authorization.AuthorizationData;
import hu.appello.webdp.api.authorization.UserAuthorizationManager;
import hu.appello.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.authorization.Authorizable;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.user.User;

/**
 * Plain stand-in of the WebDP authorization: an active user with at least one role holds every right;
 * no entity-level rules are configured, so an authorized user passes the entity check.
 */
@Stateless
public class UserAuthorizationManagerBean implements UserAuthorizationManager {

    @EJB
    private UserManager userManager;

    @Override
    public AuthorizationData authorize(Long userId, Authorizable authorizable) {
        User user = userManager.findUserById(userId);
        if (user == null || !user.isActive() || user.getUserRoles() == null || user.getUserRoles().isEmpty()) {
            return null;
        }
        return new AuthorizationData(userId, authorizable == null ? null : authorizable.getAuthorizationKey(),
                new HashSet<>(user.getUserRoles()));
    }

    @Override
    public void authorizeBusinessEntity(AuthorizationData authorizationData, BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext context) {
        if (authorizationData == null) {
            throw new UnauthorizedAccessException("No right on " + entity);
        }
    }
}
