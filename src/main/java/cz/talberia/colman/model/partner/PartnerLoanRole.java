/*
 * A partner role stored in the single CMS_PARTNER_ROLE table under its own discriminator value. It
 * links the partner to a loan either as main debtor or as borrower, and to a printout container
 * with an ord position. The loan owns the main-debtor link, while the borrower and container links
 * are foreign-key columns of this row.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import javax.persistence.*;

/** The main debtor or a borrower of a loan. */
@Entity
@DiscriminatorValue("PARTNER_LOAN_ROLE")
public class PartnerLoanRole extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * This is the inverse side: BasicLoan.mainDebtor owns the link, so setting only this field
     * writes nothing to the database.
     */
    @OneToOne(mappedBy = "mainDebtor", fetch = FetchType.LAZY)
    private BasicLoan loanOfMainDebtor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_LOAN_ROLE_LOAN_OF_BORROWER_ID")
    private BasicLoan loanOfBorrower;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_LOAN_ROLE_CONTAINER_ID")
    private PrnSecuredLoansContainer container;

    @Column(name = "PARTNER_LOAN_ROLE_ORD")
    private Integer ord;

    public BasicLoan getLoanOfMainDebtor() {
        return loanOfMainDebtor;
    }

    public void setLoanOfMainDebtor(BasicLoan loanOfMainDebtor) {
        this.loanOfMainDebtor = loanOfMainDebtor;
    }

    public BasicLoan getLoanOfBorrower() {
        return loanOfBorrower;
    }

    public void setLoanOfBorrower(BasicLoan loanOfBorrower) {
        this.loanOfBorrower = loanOfBorrower;
    }

    public PrnSecuredLoansContainer getContainer() {
        return container;
    }

    public void setContainer(PrnSecuredLoansContainer container) {
        this.container = container;
    }

    public Integer getOrd() {
        return ord;
    }

    public void setOrd(Integer ord) {
        this.ord = ord;
    }
}
