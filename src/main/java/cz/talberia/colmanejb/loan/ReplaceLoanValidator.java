/*
 * Checks whether one loan may replace or be duplicated onto another, throwing ValidationException
 * at the first rule that fails. Each static validate call builds a fresh instance, whose
 * duplicating flag decides whether messages use the duplicate or the replace key family. Both
 * loans are reloaded by id before any check, so the rules look at stored state and not at the
 * objects passed in. The checks run in this order: matching multi-purpose-line flags, selected
 * loan not terminated, selected loan not secured, and, for a non-multi-purpose original, no MPL
 * and no MPL parents on the selected loan.
 */
package cz.talberia.colmanejb.loan;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colmanapi.loan.BasicLoanManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReplaceLoanValidator {

    protected BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
    protected UniversalLanguageManager languageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    protected CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    /**
     * Defaults to false, which selects the replaceLoanValidation keys.
     */
    protected boolean duplicating;

    /**
     * Maps a rule index to a message key, for example 6 to cscollateral/duplicateLoanValidation_6
     * when duplicating and to cscollateral/replaceLoanValidation_6 otherwise; any index not listed
     * returns null.
     */
    private String getValidationUniv(int idx) {
        switch (idx) {
        case 1:
            return duplicating ? "cscollateral/duplicateLoanValidation_1" : "cscollateral/replaceLoanValidation_1";
        case 2:
            return duplicating ? "cscollateral/duplicateLoanValidation_2" : "cscollateral/replaceLoanValidation_2";
        case 3:
            return duplicating ? "cscollateral/duplicateLoanValidation_3" : "cscollateral/replaceLoanValidation_3";
        case 6:
            return duplicating ? "cscollateral/duplicateLoanValidation_6" : "cscollateral/replaceLoanValidation_6";
        case 7:
            return duplicating ? "cscollateral/duplicateLoanValidation_7" : "cscollateral/replaceLoanValidation_7";
        case 10:
            return duplicating ? "cscollateral/duplicateLoanValidation_10" : "cscollateral/replaceLoanValidation_10";
        case 11:
            return duplicating ? "cscollateral/duplicateLoanValidation_11" : "cscollateral/replaceLoanValidation_11";
        default:
            return null;
        }
    }

    private void doValidation(BasicLoan selectedLoan, BasicLoan originalLoan, MethodExecutionContext ctx) {
        // Both parameters are replaced by the loans loaded from storage, so only their ids are
        // taken from the arguments.
        selectedLoan = loanManager.findLoanByLoanId(selectedLoan.getId());
        originalLoan = loanManager.findLoanByLoanId(originalLoan.getId());
        if (selectedLoan.isMultiPurposeLine() != originalLoan.isMultiPurposeLine()) {
            // Index 1 is used when only the selected loan is a multi-purpose line, and index 2
            // when only the original is.
            String validationUniv = selectedLoan.isMultiPurposeLine() ? getValidationUniv(1) : getValidationUniv(2);
            throw new ValidationException(null, null, validationUniv);
        }
        if (selectedLoan.isTerminated()) {
            throw new ValidationException(null, null, getValidationUniv(11));
        }
        if (loanManager.isSecured(selectedLoan, false)) {
            // The message arguments are, in order, the original loan number, its main debtor's
            // description, the selected loan number, and its main debtor's description.
            throw new ValidationException(null, null, getValidationUniv(10), originalLoan.getLoanNumber(),
                    originalLoan.getMainDebtor().getPartner().getDescription(), selectedLoan.getLoanNumber(),
                    selectedLoan.getMainDebtor().getPartner().getDescription());
        }
        // The MPL checks apply only when the original loan is not a multi-purpose line.
        if (!originalLoan.isMultiPurposeLine()) {
            if (selectedLoan.getMpl() != null) {
                throw new ValidationException(null, null, getValidationUniv(6));
            }

            // The MPL parents are read from the entity loaded through CrudManager rather than from
            // the loan returned by findLoanByLoanId.
            Set<LoanMplChangeItem> loanMplChangeItems = crudManager.find(BasicLoan.class, selectedLoan.getId()).getMplParents();
            if (!loanMplChangeItems.isEmpty()) {
                // Lists.transform gives a lazy view; StringUtils.join then reads each application
                // number, so parents with "X" and "Y" produce "X, Y".
                List<String> modelings = Lists.transform(Lists.newArrayList(loanMplChangeItems), new Function<LoanMplChangeItem, String>() {
                    @Override
                    public String apply(LoanMplChangeItem loanMplChangeItem) {
                        return loanMplChangeItem.getModel().getApplicationNumber();
                    }
                });
                throw new ValidationException(null, null, getValidationUniv(7), StringUtils.join(modelings, ", "));
            }
        }
    }

    /**
     * Leaves duplicating false, so any failure carries a replace message key.
     */
    public static void validate(BasicLoan source, BasicLoan target, MethodExecutionContext ctx) {
        new ReplaceLoanValidator().doValidation(source, target, ctx);
    }

    /**
     * The flag has to be set before doValidation runs, because the message keys are chosen while
     * the checks run.
     */
    public static void validate(BasicLoan source, BasicLoan target, MethodExecutionContext ctx, boolean duplicating) {
        ReplaceLoanValidator instance = new ReplaceLoanValidator();
        instance.duplicating = duplicating;
        instance.doValidation(source, target, ctx);
    }
}
