/*
 * Local EJB contract for recording a change of a loan's agreement number, comparing the loan as it
 * was before saving with the loan being saved.
 */
package cz.talberia.colmanapi.loan;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LoanAgreementNumberHistory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code LoanAgreementNumberHistoryManagerBean}.
 */
@Local
public interface LoanAgreementNumberHistoryManager {

    /**
     * Returns the LoanAgreementNumberHistory entry built from the two loan states.
     */
    LoanAgreementNumberHistory trackChange(BasicLoan loanBeforeSave, BasicLoan loan, MethodExecutionContext executionContext);
}
