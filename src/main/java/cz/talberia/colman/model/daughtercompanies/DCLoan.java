package cz.talberia.colman.model.daughtercompanies;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import javax.persistence.*;

/** A loan of a daughter company (kept with the bank's loans, its realization revenues point to it as a loan). */
@Entity
@DiscriminatorValue("DC_LOAN")
public class DCLoan extends BasicLoan {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DC_LOAN_DC_MAIN_DEBTOR_ID")
    private PartnerLoanRole dcMainDebtor;

    public PartnerLoanRole getDcMainDebtor() {
        return dcMainDebtor;
    }

    public void setDcMainDebtor(PartnerLoanRole dcMainDebtor) {
        this.dcMainDebtor = dcMainDebtor;
    }
}
