/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.user;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.List;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;

/** {@link UserManager} over the user rows. */
@Stateless
public class UserManagerBean implements UserManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public User findUserById(Long id) {
        return id == null ? null : em.find(User.class, id);
    }

    @Override
    public User findUserByLoginName(String loginName) {
        return findUserByLoginName(loginName, false);
    }

    @Override
    public User findUserByLoginName(String loginName, boolean onlyActive) {
        if (loginName == null) {
            return null;
        }
        List<User> users = em.createQuery("select u from User u where lower(u.loginName) = ?1", User.class)
                .setParameter(1, loginName.toLowerCase()).getResultList();
        for (User u : users) {
            if (!onlyActive || u.isActive()) {
                return u;
            }
        }
        return null;
    }

    @Override
    public User saveUser(User user, MethodExecutionContext executionContext) {
        if (user.getId() == null) {
            em.persist(user);
            return user;
        }
        return em.merge(user);
    }

    @Override
    public String getUserLanguage(User user) {
        if (user != null && user.getLanguageCode() != null) {
            return user.getLanguageCode();
        }
        return ApplicationProperties.getProperty("default_language", "cs");
    }
}
