package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colman.model.modeling.ModelingEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Extended allocation graphs of modelings, kept for one bulk run: a graph built from several
 * related modelings is stored under each of them.
 */
public class ModelsToExtendedGraphCacheImpl {

    private final Map<ModelingEntity, AllocationGraph> graphs = new HashMap<ModelingEntity, AllocationGraph>();

    /** The graph stored for the modeling, or null. */
    public AllocationGraph get(ModelingEntity modelingEntity) {
        return graphs.get(modelingEntity);
    }

    /** Stores the graph under each of the modelings; a null collection stores nothing. */
    public void put(Collection<ModelingEntity> modelingEntities, AllocationGraph graph) {
        if (modelingEntities != null) {
            for (ModelingEntity modelingEntity : modelingEntities) {
                graphs.put(modelingEntity, graph);
            }
        }
    }
}
