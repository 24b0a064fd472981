/*
 * Converts a snapshot graph holding one loan node into the allocation graph structure through the
 * looked-up SnapshotGraphConverterBean, then checks the resulting section and node. The node
 * carries only its type and the loan DTO as attributes, with no section attribute. The result
 * still has exactly one section, keyed by the loan type name.
 */
package cz.talberia.colmanejb.modeling.snapshot.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.graphstream.graph.Node;
import org.junit.Test;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.dto.BasicLoanDTO;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphConverter;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.rule.RuleFiringContextImpl;

public class SnapshotGraphConverterBeanTest {

    @Test
    public void loanOnlySnapshotIsDrawnInTheLoanSection() throws Exception {
        SnapshotGraphConverter bean = ContainerTestSupport.lookup("SnapshotGraphConverterBean", SnapshotGraphConverter.class);
        BasicLoanDTO loan = new BasicLoanDTO();
        // The converted node id is derived from id 4711 through GraphElement.LOAN.getElementId,
        // and the loan number is expected to appear in the node's template.
        loan.setId(4711L);
        loan.setLoanNumber("SNAP-L-1");
        SnapshotGraph graph = new SnapshotGraph("snap");
        Node node = graph.addNode("n1");
        node.setAttribute("type", GraphElement.LOAN);
        node.setAttribute("graphElementData", loan);

        AllocationGraphStructure structure = bean.graphToStructure(graph, ContainerTestSupport.systemContext(), new RuleFiringContextImpl());

        // Exactly one section is expected, so a loan-only graph must not produce sections for
        // other element types.
        assertEquals(1, structure.sections.size());
        AllocationGraphSection section = structure.sections.get(0);
        assertEquals(GraphElement.LOAN.name(), section.sectionKey);
        AllocationGraphNode converted = section.nodes.get(0);
        assertEquals(GraphElement.LOAN.getElementId(4711L), converted.id);
        assertTrue(converted.template.contains("SNAP-L-1"));
        // a loan without an allocation result is greyed
        assertTrue(converted.classes.contains("grey"));
    }
}
