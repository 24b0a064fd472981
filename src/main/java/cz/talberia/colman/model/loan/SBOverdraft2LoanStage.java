/*
 * JPA entity for CMS_SB_OVERDRAFT2LOAN_STAGE, marked with StageCommon, holding one staged pair of
 * an account number and a loan number.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.StageCommon;
import javax.persistence.*;

@Entity
@Table(name = "CMS_SB_OVERDRAFT2LOAN_STAGE")
public class SBOverdraft2LoanStage extends CSDynamicBaseEntity implements StageCommon {

    private static final long serialVersionUID = 1L;

    /**
     * Both numbers are kept as text up to 4000 characters, so leading zeros survive. Either may be
     * null, and no link between the two is enforced here.
     */
    @Column(name = "ACCOUNT_NUMBER", length = 4000)
    private String accountNumber;

    @Column(name = "LOAN_NUMBER", length = 4000)
    private String loanNumber;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }
}
