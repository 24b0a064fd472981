/*
 * Turns the "links" entry of additionalInfo into text. A String is returned as given. A collection
 * of loan collateral links becomes their loan numbers joined by ", " in iteration order. A missing
 * entry or any other type yields "".
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;

import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Collection;
import java.util.Map;

@NotificationResolverDescriptor(id="loanCollateralLinks")
public class LoanCollateralLinksResolver implements NotificationResolver {

    private final static String LOAN_SEPARATOR = ", ";

    @Override
    public String resolve(TaskNotification taskNotification, BusinessEntityHolder<?> objectToNotifyAbout, Map<String, Object> additionalInfo) {

        Object obj = additionalInfo.get("links");

        if (obj != null) {        	
            if (obj instanceof String) {
                return obj.toString();
            } else if (obj instanceof Collection) {
                StringBuilder sb = new StringBuilder();
                // Unchecked cast: an element of another type would throw ClassCastException inside
                // the loop.
                Collection<LoanCollateralLink> links = (Collection<LoanCollateralLink>) obj;
                // Each link contributes its loan number, so two links to loan A give "A, A".
                for (LoanCollateralLink link : links) {
                    BasicLoan loan = link.getLoan();
                    if (sb.length() > 0) {
                        sb.append(LOAN_SEPARATOR);
                    }

                    sb.append(loan.getLoanNumber());
                }

                return sb.toString();
            }
        }

        return "";
    }
}
