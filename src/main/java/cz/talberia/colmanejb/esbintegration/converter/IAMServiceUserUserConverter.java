/*
 * Maps an IAM service user record onto a GUI user entity. It reuses the stored user found by the
 * lowercased login name, or builds a new one with the system default language and base audit
 * fields. It then sets the login name, a newly generated random password, the active flag and a
 * display name.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman_siam0001.services.iamservice.v02_05.User;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Looks for GUI user by its login name, if the login name is not used yet, it creates new user and sets its fields.
 */
@ModelConverter(sourceClass = User.class, destinationClass = hu.appello.webdp.model.user.User.class)
public class IAMServiceUserUserConverter implements InterfaceConverter<User, hu.appello.webdp.model.user.User> {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Turns 130 random bits into a base-32 string; at 5 bits per digit that gives at most 26
     * characters.
     */
    private static String generatePassword() {
        return new BigInteger(130, RANDOM).toString(32);
    }

    @Override
    public void convert(User source, hu.appello.webdp.model.user.User destination) {

    }

    @Override
    public hu.appello.webdp.model.user.User convert(User source) {
        hu.appello.webdp.model.user.User user = new hu.appello.webdp.model.user.User();

        String userName = source.getUsername();

        userName = userName.toLowerCase();
        // The lookup uses the lowercased name, so differently cased inputs resolve to the same
        // stored user.
        hu.appello.webdp.model.user.User dbUser = EJBHelper.getInstance().getEjb(UserManager.class).findUserByLoginName(userName);
        if (dbUser == null) {
            // create new
            user.setLanguageCode(EJBHelper.getInstance().getEjb(UniversalLanguageManager.class)
                    .getSystemDefaultLanguage());
            EntityUtil.setBaseFields((AuditedEntity) user);
        } else {
            user = dbUser;
        }

        if (source.getUsername() != null) {
            user.setLoginName(source.getUsername().toLowerCase());
        }
        // A fresh password is generated on every conversion, existing users included, and the same
        // value goes into both password fields.
        String password = generatePassword();
        user.setPassword(password);
        user.setPassword2(password);
        user.setActive(true);
        // The display name is the surname followed by the forename, separated by one space.
        user.setName(source.getPersonalData().getSurname() + " " + source.getPersonalData().getForename());
        return user;
    }
}
