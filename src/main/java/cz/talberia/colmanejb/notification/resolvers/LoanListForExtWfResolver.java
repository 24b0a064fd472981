/*
 * For each collateral in the "collaterals" list, picks the linked loan with the latest termination
 * date. It then prints the distinct chosen loans one per line as "type description, agreement
 * number". A loan without a termination date is never chosen, so a collateral whose loans all lack
 * one contributes nothing. Loans appear in the order of the first collateral that chose them.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;

import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotificationResolverDescriptor(id="loanListForExtWf")
public class LoanListForExtWfResolver implements NotificationResolver {

    private static final Logger log = LoggerFactory.getLogger(LoanListForExtWfResolver.class);

    private static final String FIELD_SEPARATOR = ", ";
    private static final String LOAN_SEPARATOR = "\n";

    @Override
    public String resolve(TaskNotification taskNotification, BusinessEntityHolder<?> objectToNotifyAbout, Map<String, Object> additionalInfo) {

        List<Collateral> collaterals = (List<Collateral>) additionalInfo.get("collaterals");
        // Sized to the collateral count, since each collateral adds at most one loan.
        List<BasicLoan> loans = new ArrayList<BasicLoan>(collaterals.size());
        for (Collateral collateral : collaterals) {
            // loan with the latest termination date
            BasicLoan maxLoan = null;
            for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
                BasicLoan loan = loanCollateralLink.getLoan();
                if (loan.getTerminationDate() != null) {
                    // before is strict, so when two loans end on the same day the one met first in
                    // link order is kept.
                    if (maxLoan == null || maxLoan.getTerminationDate().before(loan.getTerminationDate())) {
                        maxLoan = loan;
                    }
                }
            }

            // contains compares with equals, so a loan chosen by several collaterals is listed
            // only once.
            if (maxLoan != null && !loans.contains(maxLoan)) {
                loans.add(maxLoan);
            }
        }

        StringBuilder sb = new StringBuilder();

        for (BasicLoan loan : loans) {
            if (sb.length() > 0) {
                sb.append(LOAN_SEPARATOR);
            }

            sb.append(getLoanDescription(loan));
        }

        return sb.toString();
    }

    /**
     * Formats a single loan with no null checks; a null field shows as "null".
     */
    public String getLoanDescription(BasicLoan loan) {
        StringBuilder sb = new StringBuilder();
        sb.append(loan.getTypeDesc());
        sb.append(FIELD_SEPARATOR);
        sb.append(loan.getLoanAgreementNumber());

        return sb.toString();
    }
}
