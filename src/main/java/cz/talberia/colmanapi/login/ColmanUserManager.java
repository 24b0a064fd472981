/*
 * Local EJB contract for looking up the application's users, by user name or by employee number,
 * and for listing every module role.
 */
package cz.talberia.colmanapi.login;

import cz.talberia.colman.model.user.ColmanUser;

import hu.appello.webdp.api.authentication.exception.AuthenticationException;
import hu.appello.webdp.model.authorization.ModuleRole;
import hu.appello.webdp.model.user.User;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Business interface of {@code ColmanUserManagerBean}.
 */
@Local
public interface ColmanUserManager {

    /**
     * useCache lets a caller choose whether a cached user may be used; a failed lookup surfaces as
     * the checked AuthenticationException.
     */
    User getUserFromCache(String userName, boolean useCache) throws AuthenticationException;

    ColmanUser getUserData(String userName);

    ColmanUser getColmanUser(String userName);

    ColmanUser findColmanUserByName(String username);

    Collection<ModuleRole> getAllModuleRoles();

    ColmanUser findColmanUserByEmployeeNumber(String employeeNumber);
}
