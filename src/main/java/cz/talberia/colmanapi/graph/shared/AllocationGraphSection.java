/*
 * Groups the nodes of one graph column under the name of a GraphElement constant. Equality,
 * hashing and ordering all use that key alone, which lets AllocationGraphStructure find an
 * existing section with indexOf and sort sections into drawing order.
 */
package cz.talberia.colmanapi.graph.shared;

import cz.talberia.colman.model.allocation.graph.GraphElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a drawn allocation graph (MPLs, loans, indirectly and directly secured loans,
 * collaterals, assets) with its title and nodes. Sections order as {@link GraphElement#getSections()}.
 */
public class AllocationGraphSection implements Comparable<AllocationGraphSection>, Serializable {

    private static final long serialVersionUID = 1L;

    public final String sectionKey;
    public String title;
    public final List<AllocationGraphNode> nodes = new ArrayList<AllocationGraphNode>();

    public AllocationGraphSection(GraphElement graphElement) {
        this.sectionKey = graphElement.name();
    }

    /**
     * Returns the index of the key in GraphElement.getSections(), or the list's length when the
     * key is absent, so unknown keys sort last. For example, with three sections the second gives
     * 1 and an absent key gives 3.
     */
    private int position() {
        int i = 0;
        for (GraphElement section : GraphElement.getSections()) {
            if (section.name().equals(sectionKey)) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * All keys absent from the list get the same position and so compare equal. Collections.sort
     * is stable, so such sections keep their insertion order.
     */
    @Override
    public int compareTo(AllocationGraphSection other) {
        return Integer.compare(position(), other.position());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AllocationGraphSection && sectionKey.equals(((AllocationGraphSection) obj).sectionKey);
    }

    @Override
    public int hashCode() {
        return sectionKey.hashCode();
    }
}
