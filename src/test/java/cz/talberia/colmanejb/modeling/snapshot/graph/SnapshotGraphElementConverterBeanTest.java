/*
 * Draws a stored snapshot, one collateral linked to one asset, through SnapshotGraphConverterBean
 * under the context of an authenticated user. It checks the labels, values and colours of both
 * nodes and the direction of their edge. The node helper puts the type, a section built from that
 * type and the DTO on each graphstream node. The After method clears the thread-local context.
 */
package cz.talberia.colmanejb.modeling.snapshot.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.graphstream.graph.Node;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.dto.AssetAllocationResultDTO;
import cz.talberia.colman.model.dto.CollateralAllocationResultDTO;
import cz.talberia.colman.model.dto.CollateralAssetDTO;
import cz.talberia.colman.model.dto.CollateralDTO;
import cz.talberia.colman.model.dto.CollateralSubtypeSettingsDTO;
import cz.talberia.colmanapi.graph.shared.AllocationGraphEdge;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphConverter;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

/** A stored snapshot's collateral and asset as the snapshot screen draws them after the sign-in. */
public class SnapshotGraphElementConverterBeanTest {

    /**
     * Clears the thread-local execution context after the test, so none is left on the thread for
     * the next one.
     */
    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Gives each node its GraphElement type, a new AllocationGraphSection for that type and the
     * DTO under graphElementData. All three attributes are set explicitly here.
     */
    private static void node(SnapshotGraph graph, String id, GraphElement type, Object data) {
        Node node = graph.addNode(id);
        node.setAttribute("type", type);
        node.setAttribute("section", new AllocationGraphSection(type));
        node.setAttribute("graphElementData", data);
    }

    @Test
    public void assetShowsItsTypeAndFreeShareAndCollateralItsAcceptableAndAllocatedValues() throws Exception {
        ContainerTestSupport.context();
        // Builds the execution context from the id of the object the login handler returns for a
        // sign-in, rather than using the system context, so the values are rendered as they would
        // be for that user.
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CollateralSubtypeSettingsDTO settings = new CollateralSubtypeSettingsDTO();
        settings.setCollateralCode("RE01");
        AssetAllocationResultDTO assetResult = new AssetAllocationResultDTO();
        assetResult.setResidualValue(new BigDecimal("500000"));
        CollateralAssetDTO asset = new CollateralAssetDTO();
        asset.setId(25101L);
        asset.setCollateralTypeSettings(settings);
        // Base value 2 500 000 and realizable value 1 500 000 differ. The template check below
        // looks for 1 500 000 CZK, so it shows that the realizable value is the one drawn.
        asset.setBaseValue(new BigDecimal("2500000"));
        asset.setRealizableValue(new BigDecimal("1500000"));
        asset.setCurrency("CZK");
        asset.setActualResult(assetResult);
        CollateralAllocationResultDTO collateralResult = new CollateralAllocationResultDTO();
        collateralResult.setBusinessEntityDescriptorId("cscollateral/CollateralAllocationResult");
        // Acceptable 1 500 000 and allocated 1 000 000 are expected back as itemInfo entries, with
        // a space between thousands and the currency code appended.
        collateralResult.setAcceptableValue(new BigDecimal("1500000"));
        collateralResult.setAllocatedValue(new BigDecimal("1000000"));
        CollateralDTO collateral = new CollateralDTO();
        collateral.setId(25102L);
        collateral.setAgreementNumber("ZS-25");
        collateral.setCurrency("CZK");
        collateral.setActualResult(collateralResult);
        SnapshotGraph graph = new SnapshotGraph("T25-SNAP");
        node(graph, "A", GraphElement.ASSET, asset);
        node(graph, "C", GraphElement.COLLATERAL, collateral);
        // The edge runs from the collateral node to the asset node. The final assertions check
        // that this direction survives conversion: source collateral, target asset.
        graph.addEdge("C-A", "C", "A");

        AllocationGraphStructure structure = ContainerTestSupport.lookup("SnapshotGraphConverterBean", SnapshotGraphConverter.class)
                .graphToStructure(graph, ctx, new RuleFiringContextImpl());

        // Nodes are looked up by section key, which is the element type name, and by the element
        // id derived from the DTO id.
        AllocationGraphNode assetNode = structure.getNode(GraphElement.ASSET.name(), GraphElement.ASSET.getElementId(25101L));
        assertTrue(assetNode.template, assetNode.template.contains("Nemovitost") && assetNode.template.contains("1 500 000 CZK"));
        // residual 500 000 of realizable 1 500 000 plus residual: a quarter is free
        assertEquals("25,00 %", assetNode.itemInfo.get("cscollateral/available"));
        // With a quarter of the asset free, the node is expected to carry the green class.
        assertTrue(assetNode.classes.contains("green"));
        AllocationGraphNode collateralNode = structure.getNode(GraphElement.COLLATERAL.name(), GraphElement.COLLATERAL.getElementId(25102L));
        assertTrue(collateralNode.template, collateralNode.template.contains("ZS-25"));
        assertEquals("1 500 000 CZK", collateralNode.itemInfo.get("Přijatelná hodnota"));
        assertEquals("1 000 000 CZK", collateralNode.itemInfo.get("Alokovaná hodnota"));
        AllocationGraphEdge edge = structure.edges.get(0);
        assertEquals(collateralNode.id, edge.source.id);
        assertEquals(assetNode.id, edge.target.id);
    }
}
