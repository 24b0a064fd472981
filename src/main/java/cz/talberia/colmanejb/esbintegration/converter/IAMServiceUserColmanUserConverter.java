/*
 * Maps a user record from an identity service onto the application's user entity, annotated with
 * @ModelConverter for the User-to-ColmanUser pair. The one-argument convert reuses a stored user
 * found by lowercased username, or starts a new one. Both convert forms then share fill, which
 * copies names, organisation, address, email and phone onto the target and stamps the update date.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.Person;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.Phones;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.User;
import cz.talberia.colmanapi.login.ColmanUserManager;

import hu.appello.webdp.util.EJBHelper;

import java.util.Date;

@ModelConverter(sourceClass = User.class, destinationClass = ColmanUser.class)
public class IAMServiceUserColmanUserConverter implements InterfaceConverter<User, ColmanUser> {

    private ColmanUserManager colmanUserManager;

    public IAMServiceUserColmanUserConverter() {
        // The user manager EJB is looked up once per converter instance.
        colmanUserManager = EJBHelper.getInstance().getEjb(ColmanUserManager.class);
    }

    @Override
    public ColmanUser convert(User source) {
        String userName = null;
        if (source != null && source.getUsername() != null) {
            userName = source.getUsername().toLowerCase();
        }
        // The lookup uses the lowercased name, so a stored user matches regardless of letter case
        // in the source, and a match is updated in place instead of duplicated.
        ColmanUser colmanUser = colmanUserManager.findColmanUserByName(userName);
        if (colmanUser == null) {
            colmanUser = new ColmanUser();
        }
        return fill(source, colmanUser);
    }

    /**
     * Only the username step checks source for null; every later line reads it directly, so source
     * must be non-null. Fields behind a missing org unit, address or personal data keep the
     * target's earlier values, while a missing email is written as null.
     */
    private ColmanUser fill(User source, ColmanUser colmanUser) {
        if (source != null && source.getUsername() != null) {
            colmanUser.setUsername(source.getUsername().toLowerCase());
        }
        colmanUser.setEmployeeNumber(String.valueOf(source.getEmployeeNumber()));
        colmanUser.setEmployeeStatus(source.getEmployeeStatus());
        colmanUser.setUserDomain(source.getUserDomain());
        colmanUser.setWorkingPosition(source.getWorkingPosition());
        if (source.getPrimaryOrgUnit() != null) {
            colmanUser.setOrgUnitId(source.getPrimaryOrgUnit().getOrgUnitId());
            colmanUser.setOrganizationName(source.getPrimaryOrgUnit().getName());
            if (source.getPrimaryOrgUnit().getAddress() != null) {
                colmanUser.setCity(source.getPrimaryOrgUnit().getAddress().getCity());
                colmanUser.setStreet(source.getPrimaryOrgUnit().getAddress().getStreet());
                colmanUser.setZipCode(source.getPrimaryOrgUnit().getAddress().getZipCode());
            }
        }
        Person person = source.getPersonalData();
        if (person != null) {
            colmanUser.setAdditionalDegree(person.getAdditionalDegree());
            colmanUser.setDegree(person.getDegree());
            colmanUser.setForename(person.getForename());
            colmanUser.setSurname(person.getSurname());
            colmanUser.setEmail(person.getEmail() != null ? person.getEmail().getEmail() : null);
            Phones phones = person.getPhones();
            if (phones != null) {
                // Mobile wins over primary, and primary over secondary. With none of them, the
                // previous phone number stays.
                if (phones.getMobile() != null) {
                    colmanUser.setPhoneNumber(phones.getMobile().getPhoneNumber());
                } else if (phones.getPrimary() != null) {
                    colmanUser.setPhoneNumber(phones.getPrimary().getPhoneNumber());
                } else if (phones.getSecondary() != null) {
                    colmanUser.setPhoneNumber(phones.getSecondary().getPhoneNumber());
                }
            }
        }
        // Set on every fill, whether the user is new or already stored.
        colmanUser.setLastUpdateDate(new Date());
        return colmanUser;
    }

    @Override
    public void convert(User source, ColmanUser result) {
        // Fills the caller's object directly, with no lookup of a stored user.
        fill(source, result);
    }
}
