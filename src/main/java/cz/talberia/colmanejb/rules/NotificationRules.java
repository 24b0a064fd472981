/*
 * Decides whether a termination document should be produced for a collateral.
 * getWorkflowForTerminationDocumentation reloads the collateral through the shared crudManager,
 * picks a main loan with getMainProduct when none is given, and combines three checks: a corporate
 * shortcut outside EOD mode, the client-category setting read by isGenerateTerminationDocument,
 * and the loan-status exclusion list tested by isLoanMatchingStatus. The EOD flag is read from the
 * thread-local execution context, so the result depends on the calling thread. Missing or invalid
 * data is logged and answers false rather than throwing.
 */
package cz.talberia.colmanejb.rules;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LetterOfCredit;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.util.EJBHelper;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification helper methods
 *
 */
@RuleFunctionContainer("notificationRules")
public class NotificationRules {
    private static final Logger logger = LoggerFactory.getLogger(NotificationRules.class);
    
    /**
     * Resolved once when the class is initialised and shared by every static method here.
     */
    private static CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
    
    /**
     * Determines if termination document should be generated for asset on given collateral
     * <p>
     * fetch collateralAsset, collateralSubtypeSettings and mainDebtor.partner
     * 
     * @param loan Loan on the collateral or null if no active loan is on the collateral
     */
    public static boolean isGenerateTerminationDocument(Collateral collateral, BasicLoan loan) {
        
        // A null collateral throws here, while a missing asset or subtype settings is logged and
        // answers false.
        CollateralAsset collateralAsset = collateral.getCollateralAsset();
        if (collateralAsset == null) {
            logger.error("Invalid data for isGenerateTerminationDocument: asset is null for collateral " + collateral.getCollateralID());
            return false;
        }
        CollateralSubtypeSettings collateralSubtypeSettings = collateralAsset.getCollateralTypeSettings();
        if (collateralSubtypeSettings == null) {
            logger.error("Invalid data for isGenerateTerminationDocument: collateralSubtypeSettings is null for collateral " + collateral.getCollateralID());
            return false;
        }
        String clientCategory;
        // Without a loan the corporate setting is used, the same as for a corporate main debtor.
        if (loan == null) {
           clientCategory = "CORPORATE"; 
        } else {
            // Each missing link in the chain from loan to main debtor to partner to client
            // category is logged and answers false.
            PartnerLoanRole mainDebtor = loan.getMainDebtor();
            if (mainDebtor == null) {
                logger.error("Invalid data for isGenerateTerminationDocument: mainDebtor is null for loan " + loan.getLoanNumber());
                return false;
            }
            Partner partner = mainDebtor.getPartner();
            if (partner == null) {
                logger.error("Invalid data for isGenerateTerminationDocument: partner is null for mainDebtor " + mainDebtor.getPartnerDescription() + " at loan " + loan.getLoanNumber());
                return false;
            }
            clientCategory = partner.getClientCategory();
            if (clientCategory == null) {
                logger.error("Invalid data for isGenerateTerminationDocument: clientCategory is null for partner " + partner.getCluid());
                return false;
            }
        }

        String generateTerminationDocum;
        // The client category selects which of three subtype settings applies, and any other
        // category value is rejected.
        if (clientCategory.equals("CORPORATE")) {
            generateTerminationDocum = collateralSubtypeSettings.getGenerateTerminationDocumCorp();
        } else if (clientCategory.equals("MSE")) {
            generateTerminationDocum = collateralSubtypeSettings.getGenerateTerminationDocumMSE();
        } else if (clientCategory.equals("RETAIL")) {
            generateTerminationDocum = collateralSubtypeSettings.getGenerateTerminationDocumRetail();
        } else {
            logger.error("Invalid data for isGenerateTerminationDocument: invalid clientCategory (" + clientCategory + ")");
            return false;
        }
        // A null or empty setting is treated as invalid data, not as NO.
        if (StringUtils.isEmpty(generateTerminationDocum)) {
            logger.error("Invalid data for isGenerateTerminationDocument: generateTerminationDocum is empty");
            return false;
        }
        if (generateTerminationDocum.equals("NO")) {
            return false;
        } else if (generateTerminationDocum.equals("ALWAYS")) {
            return true;
        } else if (generateTerminationDocum.equals("EXT_REG")) {
            // A null extRegistrationDone counts as false, and the null check keeps the comparison
            // from unboxing null.
            return (collateral.getExtRegistrationDone() != null && collateral.getExtRegistrationDone() == true);
        } else {
            logger.error("Invalid data for isGenerateTerminationDocument: invalid generateTerminationDocum (" + generateTerminationDocum + ")");
            return false;
        }
    }

    /**
     * True if release document should be generated
     */
    public static boolean getWorkflowForTerminationDocumentation(Collateral collateral) {
        // The main product is chosen from the reloaded entity, and the two-argument overload then
        // reloads it once more by id.
        collateral = crudManager.find(Collateral.class, collateral.getId());
        BasicLoan mainProduct = getMainProduct(collateral);
        return getWorkflowForTerminationDocumentation(collateral, mainProduct);
    }

    /**
     * True if release document should be generated
     */
    public static boolean getWorkflowForTerminationDocumentation(Collateral collateral, BasicLoan mainProduct) {
        // Reloading by id replaces the caller's instance, so the associations read below come from
        // the persistence context.
        collateral = crudManager.find(Collateral.class, collateral.getId());
        
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
        // EOD mode holds only when a context is present, is a CSMethodExecutionContext and reports
        // EOD mode.
        boolean isEOD = (ctx != null) && (ctx instanceof CSMethodExecutionContext) && ((CSMethodExecutionContext)ctx).isEodMode();
        
        // outside EOD mode, no document for a corporate main debtor
        if (!isEOD && mainProduct != null && mainProduct.getMainDebtor() != null && mainProduct.getMainDebtor().getPartner() != null) {
            // In EOD mode, or when the debtor chain is incomplete, this shortcut is skipped and
            // the subtype settings decide.
            if ("CORPORATE".equals(mainProduct.getMainDebtor().getPartner().getClientCategory())) {
                return false;
            }
        }

        if (mainProduct == null) {
            // With no main product, no status exclusion is checked and the corporate setting
            // decides.
            return isGenerateTerminationDocument(collateral, null);
        } else if (collateral.getCollateralAsset() == null || collateral.getCollateralAsset().getCollateralTypeSettings() == null 
                || collateral.getCollateralAsset().getCollateralTypeSettings().getGenerateTerminationDocumnNotForLoanStatuses() == null) {
            // A null exclusion list answers false, while an empty one passes on and
            // isLoanMatchingStatus then finds no match.
            return false;
        } else {
            // Example: setting ALWAYS and exclusion list GOBL_L_ACTIVE with a GOBL Loan in status
            // ACTIVE gives true and not true, so false.
            return isGenerateTerminationDocument(collateral, mainProduct) && !isLoanMatchingStatus(mainProduct, collateral.getCollateralAsset().getCollateralTypeSettings().getGenerateTerminationDocumnNotForLoanStatuses());
        }
    }

    /**
     * return first active loan by client category (CORPORATE, MSE or RETAIL) or loan with most recent createTime or last loan with most recent createTime
     */
    public static BasicLoan getMainProduct(Collateral collateral) {
        // Up to three passes over the links, each running only if the earlier ones found nothing.
        BasicLoan mainProduct = null;
        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
            BasicLoan loan = link.getLoan();
            // The first pass considers only active loans whose main debtor and partner are both
            // present.
            if (loan.isActive() && loan.getMainDebtor() != null && loan.getMainDebtor().getPartner() != null) {
                String segment = loan.getMainDebtor().getPartner().getClientCategory();
                // CORPORATE - return first active one
                if ("CORPORATE".equals(segment)) {
                    mainProduct = loan;
                    break;
                }
                // The first qualifying loan is kept unless a later one is MSE, so each MSE loan
                // overwrites it; for links RETAIL, MSE, MSE the third loan is chosen.
                if (mainProduct == null || "MSE".equals(segment)) {
                    mainProduct = loan;
                }
            }
        }                       
        
        // no active loan => terminated or active loan with most recent createTime
        if (mainProduct == null) {
            for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                BasicLoan loan = link.getLoan();
                // Loans neither terminated nor active are skipped; active loans reach this pass
                // only when their debtor chain was incomplete.
                if (!(loan.isTerminated() || loan.isActive())) {
                    continue;
                }
                // The comparison is strict, so on equal create times the earlier link wins;
                // getCreateTime must be non-null. The value stored is what
                // CollateralAssetBatchHelper.getImplementation returns for the loan.
                if (mainProduct == null || mainProduct.getCreateTime().before(loan.getCreateTime())) {
                    mainProduct = CollateralAssetBatchHelper.getImplementation(loan);
                }
            }
        }
        
        // loan with most recent createTime
        if (mainProduct == null) {
            // The last pass ignores status entirely and keeps the most recently created loan.
            for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                BasicLoan loan = link.getLoan();
                if (mainProduct == null || mainProduct.getCreateTime().before(loan.getCreateTime())) {
                    mainProduct = CollateralAssetBatchHelper.getImplementation(loan);
                }
            }
        }
        
        // Null when the collateral has no loan links.
        return mainProduct;
    }
    
    /**
     * checks if loan matches statuses
     * 
     * @param statuses e.g. GOBL_L_ACTIVE,GOBL_L_ACTIVE.WRITTEN
     */
    public static boolean isLoanMatchingStatus(BasicLoan loan, String statuses) {
        // A null or empty list never matches.
        if (StringUtils.isEmpty(statuses)) {
            return false;
        }

        // Entries are comma separated as SOURCE_TYPE_STATUS with an optional .DEPRECIATION suffix,
        // with no trimming; for example GOBL_L_ACTIVE.WRITTEN splits into GOBL, L and
        // ACTIVE.WRITTEN, and any entry not giving exactly three underscore parts is logged and
        // skipped.
        String[] statusesArr = statuses.split(",");
        for (String status : statusesArr) {
            String [] statusDetailsArr = status.split("_");
            if (statusDetailsArr.length != 3) {
                logger.error("Invalid generateTerminationDocumnNotForLoanStatuses member: " + status);
                continue;
            }
            String sourceSystem = statusDetailsArr[0];
            String loanType = statusDetailsArr[1];
            String loanStatus = statusDetailsArr[2];
            // Entries for another source system, or any entry when the loan has no source system
            // id, are skipped without logging.
            if (loan.getSourceSystemId() != null && loan.getSourceSystemId().equals(sourceSystem)) {
                if (loanType.equals("L")) {
                    // Each type code accepts an instance of the class or a proxy whose real class
                    // is exactly that class; the codes are L, BG, MPL, OVD and LOC.
                    if (!(loan instanceof Loan || Hibernate.getClass(loan).equals(Loan.class))) {
                        continue;
                    }
                } else if (loanType.equals("BG")) {
                    if (!(loan instanceof BankGuaranteeLoan || Hibernate.getClass(loan).equals(BankGuaranteeLoan.class))) {
                        continue;
                    }                    
                } else if (loanType.equals("MPL")) {
                    if (!(loan instanceof MultiPurposeLine || Hibernate.getClass(loan).equals(MultiPurposeLine.class))) {
                        continue;
                    }
                } else if (loanType.equals("OVD")) {
                    if (!(loan instanceof Overdraft || Hibernate.getClass(loan).equals(Overdraft.class))) {
                        continue;
                    }                        
                } else if (loanType.equals("LOC")) {
                    if (!(loan instanceof LetterOfCredit || Hibernate.getClass(loan).equals(LetterOfCredit.class))) {
                        continue;
                    }
                } else{
                    logger.error("Invalid generateTerminationDocumnNotForLoanStatuses member, unknown loan type: " + status);
                    continue;
                }
                // The split is on a literal dot, so ACTIVE.WRITTEN gives two parts and a third
                // part such as A.B.C is rejected.
                String [] loanStatusArr = loanStatus.split("\\.");
                if (loanStatusArr.length < 1 || loanStatusArr.length > 2) {
                    logger.error("Invalid generateTerminationDocumnNotForLoanStatuses member, unknown status: " + status);
                    continue;
                }
                String loanStatus1 = loanStatusArr[0];
                String loanStatusDepreciation = (loanStatusArr.length > 1) ? loanStatusArr[1] : null;
                // The loan status must equal the part before the dot, compared case-sensitively.
                if (loan.getStatus() != null && loan.getStatus().equals(loanStatus1)) {
                    if (loanStatusDepreciation != null) {
                        // Depreciation is read from a Loan, so a direct Loan is cast and a proxy
                        // whose real class is Loan or BankGuaranteeLoan is unwrapped to its
                        // implementation.
                        Loan l = null;
                        if (loan instanceof Loan) {
                            l = (Loan)loan;
                        } else if (loan instanceof HibernateProxy && (Hibernate.getClass(loan).equals(Loan.class) || Hibernate.getClass(loan).equals(BankGuaranteeLoan.class))) {
                            l = (Loan)((HibernateProxy)loan).getHibernateLazyInitializer().getImplementation();
                        } else {
                            logger.error("Invalid generateTerminationDocumnNotForLoanStatuses member, unknown loan class: " + status);
                            continue;
                        }
                        // With a suffix the entry matches only on equal depreciation;
                        // GOBL_L_ACTIVE.WRITTEN matches status ACTIVE with depreciation WRITTEN
                        // but not ACTIVE with none.
                        if (l != null && (l.getStatusDepreciation() == null || !l.getStatusDepreciation().equals(loanStatusDepreciation))) {
                            continue;
                        }
                    }
                    // The first matching entry ends the search.
                    return true; 
                }
            }
        }
        return false;
    }
}
