package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_ALLOCATION_CLUSTER")
public class AllocationCluster extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToMany
    @JoinTable(name = "CMS_ALLOCATION_CLUSTER_COLLATERAL_ASSETS")
    private Set<CollateralAsset> collateralAssets = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "CMS_ALLOCATION_CLUSTER_COLLATERALS")
    private Set<Collateral> collaterals = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "CMS_ALLOCATION_CLUSTER_LOAN_COLLATERAL_LINKS")
    private Set<LoanCollateralLink> loanCollateralLinks = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "CMS_ALLOCATION_CLUSTER_LOANS")
    private Set<BasicLoan> loans = new HashSet<>();

    public Set<CollateralAsset> getCollateralAssets() {
        return collateralAssets;
    }

    public void setCollateralAssets(Set<CollateralAsset> collateralAssets) {
        this.collateralAssets = collateralAssets;
    }

    public Set<Collateral> getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(Set<Collateral> collaterals) {
        this.collaterals = collaterals;
    }

    public Set<LoanCollateralLink> getLoanCollateralLinks() {
        return loanCollateralLinks;
    }

    public void setLoanCollateralLinks(Set<LoanCollateralLink> loanCollateralLinks) {
        this.loanCollateralLinks = loanCollateralLinks;
    }

    public Set<BasicLoan> getLoans() {
        return loans;
    }

    public void setLoans(Set<BasicLoan> loans) {
        this.loans = loans;
    }
}
