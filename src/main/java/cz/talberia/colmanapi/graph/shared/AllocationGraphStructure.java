package cz.talberia.colmanapi.graph.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drawn allocation graph: its sections with their nodes, and its edges.
 */
public class AllocationGraphStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    public final List<AllocationGraphSection> sections = new ArrayList<AllocationGraphSection>();
    public final List<AllocationGraphEdge> edges = new ArrayList<AllocationGraphEdge>();

    /** Adds the node to the structure's section with the same key, adding that section first. */
    public void addNode(AllocationGraphSection section, AllocationGraphNode node) {
        int index = sections.indexOf(section);
        AllocationGraphSection target;
        if (index < 0) {
            target = section;
            sections.add(target);
        } else {
            target = sections.get(index);
        }
        target.nodes.add(node);
    }

    /** The node with the id in the section with the key, or null. */
    public AllocationGraphNode getNode(String sectionKey, String nodeId) {
        for (AllocationGraphSection section : sections) {
            if (section.sectionKey.equals(sectionKey)) {
                for (AllocationGraphNode node : section.nodes) {
                    if (node.id.equals(nodeId)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    public void addEdge(AllocationGraphEdge edge) {
        edges.add(edge);
    }

    /** Puts the sections in drawing order. */
    public void orderSections() {
        Collections.sort(sections);
    }
}
