/*
 * Checks that the graph converter, started from a loan, gathers the loan's linked collateral and
 * that collateral's asset when all of them share a cluster. It also checks that a loan with no
 * cluster and no links yields a graph of itself alone. Nodes are found by entity id together with
 * the GraphElement kind.
 */
package cz.talberia.colmanejb.allocation.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class AllocationGraphConverterBeanTest {

    @Test
    public void clusterGraphHoldsItsLinkedLoanCollateralAndAssetAndAnUnclusteredLoanStandsAlone() throws Exception {
        // Loan, asset, collateral and link are saved with only the fields that tie them together:
        // state, cluster and references.
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setAllocationCluster(cluster);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        CollateralAsset asset = new CollateralAsset();
        asset.setAllocationCluster(cluster);
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(cluster);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());
        // The converter bean is looked up by name and reused for both graphs.
        AllocationGraphConverter converter = ContainerTestSupport.lookup("AllocationGraphConverterBean", AllocationGraphConverter.class);

        // The second argument of getConnectedGraph is null.
        AllocationGraph graph = converter.getConnectedGraph(loan, null);

        assertNotNull(graph.getNode(loan.getId(), GraphElement.LOAN));
        assertNotNull(graph.getNode(collateral.getId(), GraphElement.COLLATERAL));
        assertNotNull(graph.getNode(asset.getId(), GraphElement.ASSET));
        // Exactly three nodes are expected (the loan, the collateral and the asset), so nothing
        // else may be pulled in.
        assertEquals(3, graph.getNodeCount());
        // The loan and collateral nodes must be joined directly by an edge.
        assertNotNull(graph.getNode(loan.getId(), GraphElement.LOAN).getEdgeBetween(graph.getNode(collateral.getId(), GraphElement.COLLATERAL)));

        // A loan saved with no state, cluster or link.
        BasicLoan lone = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        AllocationGraph alone = converter.getConnectedGraph(lone, null);
        // The lone loan's graph holds one node, and the first loan is absent even though it is
        // saved in the same store.
        assertEquals(1, alone.getNodeCount());
        assertNull(alone.getNode(loan.getId(), GraphElement.LOAN));
    }
}
