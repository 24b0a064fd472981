/*
 * Lists the active loans for which a Partner subject is a main debtor, one per line as "type
 * description, agreement number". A subject that is not a Partner, including null, gives an empty
 * string. The loan manager bean is obtained when the resolver is created and is called with a
 * one-element set holding the partner.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.loan.BasicLoanManager;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@NotificationResolverDescriptor(id="loansOfPartner")
public class LoansOfPartnerResolver implements NotificationResolver {
    private final BasicLoanManager basicLoanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);

    @Override
    public String resolve(TaskNotification taskNotification, BusinessEntityHolder<?> objectToNotifyAbout, Map<String, Object> additionalInfo) {
        StringBuilder result = new StringBuilder();

        if (!(objectToNotifyAbout instanceof Partner)) {
            return result.toString();
        }

        // The finder takes a set of debtors; lines follow the order of the returned list.
        List<BasicLoan> loans = basicLoanManager.findActiveLoansByMainDebtors(new HashSet<Partner>(Arrays.asList((Partner)objectToNotifyAbout)));
        
        for (BasicLoan loan : loans) {
            // A newline goes only between entries; an empty list gives "".
            if (result.length() > 0) {
                result.append("\n");
            }

            result.append(getLoanDescription(loan));
        }

        return result.toString();
    }

    /* helper function for getting loan description */
    private String getLoanDescription(BasicLoan loan) {
        StringBuilder sb = new StringBuilder();
        sb.append(loan.getTypeDesc());
        sb.append(", ");
        sb.append(loan.getLoanAgreementNumber());

        return sb.toString();
    }
}
