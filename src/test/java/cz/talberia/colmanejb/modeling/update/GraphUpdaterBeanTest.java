/*
 * Applies a deleted relation between a loan and a collateral to an allocation graph and checks
 * which edges are marked deleted. The updater comes from GraphUpdaterBean for the
 * RelationChangeItem descriptor. The helper builds loan, collateral and asset nodes joined by a
 * loan-collateral edge and a collateral-asset edge. It always asserts that the loan edge is
 * deleted and returns the asset edge state, so the test can compare the cases with and without the
 * termination mark.
 */
package cz.talberia.colmanejb.modeling.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.graphstream.graph.Node;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.modeling.update.GraphUpdater;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class GraphUpdaterBeanTest {

    @Test
    public void deletedRelationDropsTheLoanEdgeAndTheAssetEdgeOnlyOfACollateralMarkedForTermination() throws Exception {
        // When the collateral is marked for termination, the collateral-asset edge is set to
        // DELETED. Without the mark, its state attribute is never set and reads back as null.
        assertEquals(AllocationGraphElement.State.DELETED, assetEdgeStateAfterDeletedRelation(true));
        assertNull(assetEdgeStateAfterDeletedRelation(false));
    }

    private static Object assetEdgeStateAfterDeletedRelation(boolean markedForTermination) throws Exception {
        // Loan, asset and collateral are saved before they go into the graph, and the stored
        // instance returned by each save is the one used afterwards.
        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(crud.save(new CollateralAsset(), ContainerTestSupport.systemContext()));
        collateral.setMarkedForTermination(markedForTermination);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        AllocationGraph graph = new AllocationGraph("graph", false, false);
        Node loanNode = graph.addLoanProduct(loan);
        Node collateralNode = graph.addCollateral(collateral);
        Node assetNode = graph.addCollateralAsset(collateral.getCollateralAsset());
        graph.addEdge("lc", loanNode, collateralNode);
        graph.addEdge("ca", collateralNode, assetNode);
        // The change item names only the loan and the collateral, not the asset, so any change on
        // the collateral-asset edge comes from the updater itself.
        RelationChangeItem deleted = new RelationChangeItem();
        deleted.setChangeType("deleted");
        deleted.setBasicLoan(loan);
        deleted.setCollateral(collateral);
        GraphUpdater updaters = ContainerTestSupport.lookup("GraphUpdaterBean", GraphUpdater.class);

        // The remaining arguments are an empty set and a new, unsaved ModelingEntity.
        updaters.getUpdater("cscollateral/RelationChangeItem").updateGraph(graph, deleted, Collections.emptySet(), new ModelingEntity());

        assertEquals(AllocationGraphElement.State.DELETED, graph.getEdge("lc").getAttribute("state"));
        return graph.getEdge("ca").getAttribute("state");
    }
}
