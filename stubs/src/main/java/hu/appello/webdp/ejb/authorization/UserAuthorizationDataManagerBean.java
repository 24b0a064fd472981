/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.authorization;

import javax.ejb.Stateless;

import hu.appello.webdp.api.authorization.UserAuthorizationDataManager;

/** The {@link UserAuthorizationDataManager} bean. */
@Stateless
public class UserAuthorizationDataManagerBean implements UserAuthorizationDataManager {

}
