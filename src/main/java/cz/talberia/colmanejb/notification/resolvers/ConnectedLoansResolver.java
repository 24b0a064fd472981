/*
 * Renders the loans connected to a collateral asset or a collateral as labelled text for
 * notifications. resolve accepts any CollateralAsset, accepts a Collateral only for events 3036
 * and 3038, and returns an empty string otherwise. The labels and managers are static and set once
 * when the class is initialised, in the notification language read at that moment. The static
 * description methods let other code build the same text, either in a long form for notifications
 * or in a short form with agreement numbers.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;

import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver information about connected loans.
 */
@NotificationResolverDescriptor(id = "connectedLoans")
public class ConnectedLoansResolver implements NotificationResolver {

    /**
     * Loan and field separators are both newlines, so the text starts with a newline and loans are
     * split by a blank line, as in "\nlabel: X\n...\n\nlabel: Y...".
     */
    private static final String LABEL_VALUE_SEPARATOR = ": ";
    private static final String FIELD_SEPARATOR = "\n";
    private static final String LOAN_SEPARATOR = "\n";

    public enum DescriptionType {
        LONG, SHORT
    }

    private static final Logger log = LoggerFactory.getLogger(ConnectedLoansResolver.class);

    /**
     * Fetched during class initialisation, so loading this class needs these EJBs to be reachable.
     */
    private static final CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
    private static final UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    private static final CSNotificationManager notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);
    private static final CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);

    /**
     * Static fields initialise in text order, so notificationManager must stay above lang and lang
     * above the labels; a later change of language is not picked up.
     */
    private static final String lang = notificationManager.getNotificationLanguage();
    private static final String mainDebtorLabel = universalLanguageManager.getValue("cscollateral/BasicLoan/mainDebtor", lang);
    private static final String loanNumberLabel = universalLanguageManager.getValue("cscollateral/BasicLoan/loanNumber", lang);
    private static final String loanAgreementNumberLabel = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanAgreementNumber", lang);
    private static final String bsOutstandingLabel = universalLanguageManager.getValue("cscollateral/BasicLoan/bsOutstanding", lang);
    private static final String accExecutiveLabel = universalLanguageManager.getValue("cscollateral/BasicLoan/accExecutive", lang);

    @Override
    public String resolve(TaskNotification notification, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs) {
        if (entity instanceof CollateralAsset) {
            return resolveLongDescription(collateralAssetManager.getAllLoans((CollateralAsset) entity));
        } else if (entity instanceof Collateral) {
            // A Collateral under any other event gets an empty string, with no warning.
            if ("3036".equals(notification.getEventId()) || "3038".equals(notification.getEventId())) {
                return resolveLongDescription(collateralManager.getAllLoans((Collateral) entity));
            }
        } else {
            log.warn("Unsupported entity type found: {}", entity.getClass().getName());
        }
        return "";
    }

    /**
     * @param connectedLoans   List of connected loans
     * @param descriptionType  Type of description DescriptionType.LONG = description for notification
     *                         DescriptionType.SHORT = short description for investigation
     * @return Description of connected loans
     */
    public static String resolveDescription(List<BasicLoan> connectedLoans, DescriptionType descriptionType) {
        // A null descriptionType makes the switch throw NullPointerException.
        switch (descriptionType) {
            case LONG:
                return resolveLongDescription(connectedLoans);
            case SHORT:
                return resolveShortDescription(connectedLoans);
        }
        // Needed because the compiler does not treat an enum switch as exhaustive; it is reached
        // only if DescriptionType gains a constant.
        throw new AssertionError();
    }


    /**
     * Each loan block lists main debtor, loan number, outstanding with currency, and account
     * executive id with name; each loan's main debtor must be non-null.
     */
    public static String resolveLongDescription(List<BasicLoan> connectedLoans) {
        StringBuilder sb = new StringBuilder();
        for (BasicLoan loan : connectedLoans) {
            sb.append(LOAN_SEPARATOR);

            sb.append(mainDebtorLabel);
            sb.append(LABEL_VALUE_SEPARATOR);
            sb.append(loan.getMainDebtor().getPartnerDescription());
            sb.append(FIELD_SEPARATOR);

            sb.append(loanNumberLabel);
            sb.append(LABEL_VALUE_SEPARATOR);
            sb.append(loan.getLoanNumber());
            sb.append(FIELD_SEPARATOR);

            sb.append(bsOutstandingLabel);
            sb.append(LABEL_VALUE_SEPARATOR);
            sb.append(loan.getBsOutstanding());
            sb.append(" "); //separator
            sb.append(loan.getCurrency());
            sb.append(FIELD_SEPARATOR);

            sb.append(accExecutiveLabel);
            sb.append(LABEL_VALUE_SEPARATOR);
            // A missing executive id or name prints as empty, so when both are missing the line is
            // the label, ": " and a single space.
            sb.append(loan.getAccExecutive() == null ? "" : loan.getAccExecutive());
            sb.append(" "); //separator
            sb.append(loan.getAccExecutiveName() == null ? "" : loan.getAccExecutiveName());
            sb.append(FIELD_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Keeps only main debtor and loan agreement number, with the same separators as the long form.
     */
    public static String resolveShortDescription(List<BasicLoan> connectedLoans) {
        StringBuilder sb = new StringBuilder();
        for (BasicLoan loan : connectedLoans) {
            sb.append(LOAN_SEPARATOR);

            sb.append(mainDebtorLabel);
            sb.append(LABEL_VALUE_SEPARATOR);
            sb.append(loan.getMainDebtor().getPartnerDescription());
            sb.append(FIELD_SEPARATOR);

            sb.append(loanAgreementNumberLabel);
            sb.append(LABEL_VALUE_SEPARATOR);
            sb.append(loan.getLoanAgreementNumber());
            sb.append(FIELD_SEPARATOR);
        }
        return sb.toString();
    }
}
