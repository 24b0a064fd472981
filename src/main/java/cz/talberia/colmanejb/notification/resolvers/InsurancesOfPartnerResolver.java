/*
 * Lists the active insurances of a Partner notification subject, one per line as "contract type,
 * contract number". A subject that is not a Partner yields an empty string, not null. The
 * insurance manager is queried with a one-element state filter holding the text of the ACTIVE
 * state.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.insurance.InsuranceManager;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Insurances of partner resolver for notification.
 */
@NotificationResolverDescriptor(id="insurancesOfPartner")
public class InsurancesOfPartnerResolver implements NotificationResolver {

    private final InsuranceManager insuranceManager = EJBHelper.getInstance().getEjb(InsuranceManager.class);

    @Override
    public String resolve(TaskNotification taskNotification, BusinessEntityHolder<?> objectToNotifyAbout, Map<String, Object> additionalInfo) {
        StringBuilder result = new StringBuilder();

        // instanceof is also false for null, so a null subject gives "".
        if (!(objectToNotifyAbout instanceof Partner)) {
            return result.toString();
        }

        // The filter is a set of state texts, and only the ACTIVE state text is requested here.
        Set<Insurance> insurances = insuranceManager.getInsurances(
        		(Partner)objectToNotifyAbout, new HashSet<String>(Arrays.asList(Insurance.States.ACTIVE.getText())));
        
        for (Insurance insurance : insurances) {
            // A newline goes only between entries, so there is no trailing newline; an empty set
            // gives "".
            if (result.length() > 0) {
                result.append("\n");
            }

            result.append(getInsuranceDescription(insurance));
        }

        return result.toString();
    }

    /* helper function for getting insurance description */
    private String getInsuranceDescription(Insurance insurance) {
        StringBuilder sb = new StringBuilder();
        // Values are appended unformatted; a null field shows as "null" through
        // StringBuilder.append.
        sb.append(insurance.getInsuranceContractType());
        sb.append(", ");
        sb.append(insurance.getInsuranceContractNumber());

        return sb.toString();
    }
}
