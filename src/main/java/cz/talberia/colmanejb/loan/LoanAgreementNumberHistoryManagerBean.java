/*
 * Records a loan's previous agreement number when a save changes it, keeping one history row per
 * pair of loan id and old number. trackChange compares the pre-save and saved loans and acts only
 * when both exist, the numbers differ, and the old number is non-empty. It then reuses the
 * existing history row for that pair or creates and saves a new one. Example: old "A" and new "B"
 * looks up (id, "A"), then saves a row holding "A" if none is found; the row is returned, and null
 * is returned whenever nothing qualifies.
 */
package cz.talberia.colmanejb.loan;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LoanAgreementNumberHistory;
import cz.talberia.colmanapi.loan.LoanAgreementNumberHistoryManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;

@Stateless
public class LoanAgreementNumberHistoryManagerBean extends AbstractManager implements LoanAgreementNumberHistoryManager {

    @EJB
    private CrudManager crudManager;

    /**
     * Skips the query and returns null when either key is null, for example for a loan with no id
     * yet.
     */
    private LoanAgreementNumberHistory findLoanAgreementNumberHistory(Long loanId, String loanAgreementNumber) {
        if (loanId != null && loanAgreementNumber != null) {
            return runJPQLQueryWithSingleResult("select l from LoanAgreementNumberHistory l where l.loan.id = ? and l.loanAgreementNumber = ?", LoanAgreementNumberHistory.class, loanId, loanAgreementNumber);
        }
        return null;
    }

    /**
     * The history row points at the pre-save loan object and stores that object's agreement
     * number, meaning the old value.
     */
    private LoanAgreementNumberHistory createFromLoan(BasicLoan loan, MethodExecutionContext executionContext) {
        LoanAgreementNumberHistory loanAgreementNumberHistory = new LoanAgreementNumberHistory();
        loanAgreementNumberHistory.setLoan(loan);
        loanAgreementNumberHistory.setLoanAgreementNumber(loan.getLoanAgreementNumber());
        return crudManager.save(loanAgreementNumberHistory, executionContext);
    }

    @Override
    public LoanAgreementNumberHistory trackChange(BasicLoan loanBeforeSave, BasicLoan loan, MethodExecutionContext executionContext) {
        LoanAgreementNumberHistory loanAgreementNumberHistory = null;
        // StringUtils.equals is null-safe, so two null numbers count as equal and produce no
        // history, while a null new number against a set old number does.
        if (loanBeforeSave != null && loan != null && !StringUtils.equals(loan.getLoanAgreementNumber(), loanBeforeSave.getLoanAgreementNumber())) {
            if (StringUtils.isNotEmpty(loanBeforeSave.getLoanAgreementNumber())) {
                loanAgreementNumberHistory = findLoanAgreementNumberHistory(loanBeforeSave.getId(), loanBeforeSave.getLoanAgreementNumber());
                // Checking for an existing row first means that changing the number away from the
                // same old value again adds no second row.
                if (loanAgreementNumberHistory == null) {
                    loanAgreementNumberHistory = createFromLoan(loanBeforeSave, executionContext);
                }
            }
        }

        return loanAgreementNumberHistory;
    }
}
