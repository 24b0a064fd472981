/*
 * Holds the allocation clusters and the new relation items that the pseudo graph converter reads.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.ConvertibleToGraph;
import cz.talberia.colman.model.modeling.RelationChangeItem;

import java.util.Collections;
import java.util.Set;

@SuppressWarnings("unchecked")
public class PseudoAllocationInput implements ConvertibleToGraph {

    private Set<AllocationCluster> clusters;
    private Set<RelationChangeItem> newRealations;

    public PseudoAllocationInput(Set<AllocationCluster> clusters, Set<RelationChangeItem> newRealations) {
        this.clusters = clusters;
        this.newRealations = newRealations;
    }

    /**
     * Returns a read-only view of the stored set, so later changes to the stored set still show
     * through, and a null set makes this call fail.
     */
    public Set<AllocationCluster> getClusters() {
        return Collections.unmodifiableSet(clusters);
    }

    public Set<RelationChangeItem> getNewRealations() {
        return Collections.unmodifiableSet(newRealations);
    }
}
