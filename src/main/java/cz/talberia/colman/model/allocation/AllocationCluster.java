package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.allocation.graph.ConvertibleToGraph;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A connected part of the allocation graph: loans, collaterals, assets and their links. */
@Entity
@Table(name = "CMS_ALLOCATION_CLUSTER")
public class AllocationCluster extends CSDynamicBaseEntity implements ConvertibleToGraph {

    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "allocationCluster")
    private Set<CollateralAsset> collateralAssets = new HashSet<>();

    @OneToMany(mappedBy = "allocationCluster")
    private Set<Collateral> collaterals = new HashSet<>();

    @OneToMany(mappedBy = "allocationCluster")
    private Set<LoanCollateralLink> loanCollateralLinks = new HashSet<>();

    @OneToMany(mappedBy = "allocationCluster")
    private Set<BasicLoan> loans = new HashSet<>();

    public Set<CollateralAsset> getCollateralAssets() {
        return collateralAssets;
    }

    public Set<Collateral> getCollaterals() {
        return collaterals;
    }

    public Set<LoanCollateralLink> getLoanCollateralLinks() {
        return loanCollateralLinks;
    }

    public Set<BasicLoan> getLoans() {
        return loans;
    }
}
