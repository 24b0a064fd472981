/*
 * Builds an activated collateral on an asset, linked to one active loan, plus an unlinked active
 * loan and a loan in state Terminated. It then runs the cluster definition over all stored data
 * and reads each row's cluster back by JPQL. The linked loan, collateral, asset and link must
 * share one cluster.
 */
package cz.talberia.colmanejb.allocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class AllocationClusterManagerBeanTest {

    @Test
    public void linkedLoanCollateralAndAssetShareOneClusterAndInactiveLoansGetNone() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan linkedLoan = loan("active");
        BasicLoan loneLoan = loan("active");
        BasicLoan closedLoan = loan("Terminated");
        CollateralAsset asset = crud.save(new CollateralAsset(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(asset);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(linkedLoan);
        link.setCollateral(collateral);
        link = crud.save(link, ContainerTestSupport.systemContext());

        ContainerTestSupport.lookup("AllocationClusterManagerBean", AllocationClusterManager.class).defineAllClusters();

        Long cluster = clusterOf(BasicLoan.class, linkedLoan.getId());
        assertEquals(cluster, clusterOf(Collateral.class, collateral.getId()));
        assertEquals(cluster, clusterOf(CollateralAsset.class, asset.getId()));
        assertEquals(cluster, clusterOf(LoanCollateralLink.class, link.getId()));
        // Passes whether the lone loan has a cluster of its own or none, as long as it is not the
        // linked one.
        assertNotEquals(cluster, clusterOf(BasicLoan.class, loneLoan.getId()));
        assertNull(clusterOf(BasicLoan.class, closedLoan.getId()));
    }

    private static BasicLoan loan(String state) throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setState(state);
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    /**
     * The entity name in the query is the class's simple name, and the path through
     * allocationCluster is an inner join, so a row without a cluster matches nothing; the check on
     * the terminated loan expects that to come back as null.
     */
    private static Long clusterOf(Class<?> entity, Long id) throws Exception {
        return ContainerTestSupport.crud().runJPQLQueryWithSingleResult(
                "select e.allocationCluster.id from " + entity.getSimpleName() + " e where e.id = ?1", Long.class, id);
    }
}
