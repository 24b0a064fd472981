package cz.talberia.colmanapi.modeling.update;

import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;

import java.util.Set;

/**
 * Applies one kind of a modeling's change items to the modeling's allocation graph.
 */
public abstract class AbstractGraphUpdater<T extends ChangeItem> {

    /**
     * Applies the change item to the graph. {@code differentClusters} are the allocation clusters
     * already in the graph; the updater adds the ones it pulls in.
     */
    public abstract void updateGraph(AllocationGraph graph, T changeItem, Set<Long> differentClusters, ModelingEntity modelingEntity);
}
