package cz.talberia.colman.model.daughtercompanies;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A loan of a daughter company. */
@Entity
@Table(name = "CMS_DC_LOAN")
public class DCLoan extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "LOAN_NUMBER", length = 4000)
    private String loanNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DC_MAIN_DEBTOR_ID")
    private PartnerLoanRole dcMainDebtor;

    @OneToMany(mappedBy = "dcLoan")
    private Set<DCCollateralAsset> dcCollateralAssets = new HashSet<>();

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public PartnerLoanRole getDcMainDebtor() {
        return dcMainDebtor;
    }

    public void setDcMainDebtor(PartnerLoanRole dcMainDebtor) {
        this.dcMainDebtor = dcMainDebtor;
    }

    public Set<DCCollateralAsset> getDcCollateralAssets() {
        return dcCollateralAssets;
    }

    public void setDcCollateralAssets(Set<DCCollateralAsset> dcCollateralAssets) {
        this.dcCollateralAssets = dcCollateralAssets;
    }
}
