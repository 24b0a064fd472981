/*
 * Maps one row of CMS_LOAN_COLLATERAL_LINK that joins a loan to a collateral inside an allocation
 * cluster, with all three references loaded lazily. Through AllocationClusteredConnection it
 * offers the loan and the collateral as the two ends of a graph connection, and it can flatten
 * itself into a plain object array for cluster processing.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredConnection;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.loan.BasicLoan;
import javax.persistence.*;

@Entity
@Table(name = "CMS_LOAN_COLLATERAL_LINK")
public class LoanCollateralLink extends CSDynamicBaseEntity implements AllocationClusteredConnection {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_CLUSTER_ID")
    private AllocationCluster allocationCluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    private BasicLoan loan;

    public AllocationCluster getAllocationCluster() {
        return allocationCluster;
    }

    public void setAllocationCluster(AllocationCluster allocationCluster) {
        this.allocationCluster = allocationCluster;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }

    /**
     * The loan is always endpoint 0 and the collateral endpoint 1, so graph code that reads
     * endpoint 0 gets the loan.
     */
    public AllocationClusteredEntity getClusteredEntity0() {
        return getLoan();
    }

    public AllocationClusteredEntity getClusteredEntity1() {
        return getCollateral();
    }

    /** Loan id, collateral id, link id, the loan's MPL id and the loan's descriptor id, in the column order of the cluster queries. */
    public Object[] getObjectArrayRepresentation() {
        BasicLoan loan = getLoan();
        // Each slot guards its own null, so a partly filled link still yields five slots: with no
        // loan set the result is [null, collateral id, link id, null, null], and a loan without an
        // MPL gives null only in the fourth slot.
        return new Object[] {loan == null ? null : loan.getId(), getCollateral() == null ? null : getCollateral().getId(), getId(),
                loan == null || loan.getMpl() == null ? null : loan.getMpl().getId(), loan == null ? null : loan.getBusinessEntityDescriptorId()};
    }
}
