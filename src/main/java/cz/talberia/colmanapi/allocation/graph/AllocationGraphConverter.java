/*
 * Declares the local EJB contract for moving between three forms of an allocation graph: an
 * AllocationGraph, the AllocationGraphStructure that graphToStructure returns, and a GraphStream
 * Graph that structureToGraph returns. An AllocationGraph is obtained from a set of Long cluster
 * ids, from an AllocationCluster, or from any element attachable to a model, and several of these
 * forms have an overload that also takes a ModelingEntity.
 */
package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import java.util.Set;

import javax.ejb.Local;

import org.graphstream.graph.Graph;

/**
 * Business interface of {@code AllocationGraphConverterBean}.
 */
@Local
public interface AllocationGraphConverter {

    AllocationGraphStructure graphToStructure(AllocationGraph graph, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);

    AllocationGraphStructure graphToStructure(AllocationGraph graph, ModelingEntity modelingEntity, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);

    Graph structureToGraph(AllocationGraphStructure structure);

    AllocationGraph allocationClusterToGraph(Set<Long> clusterIds);

    AllocationGraph allocationClusterToGraph(Set<Long> clusterIds, ModelingEntity modelingEntity);

    /**
     * Returns nothing, so its only effect can be on the graph, collateral or modeling it is
     * handed.
     */
    void addCollateralToGraph(ModelingEntity modelingEntity, AllocationGraph graph, Collateral collateral);

    AllocationGraph allocationClusterToGraph(AllocationCluster allocationCluster);

    AllocationGraph allocationClusterToGraph(AllocationCluster allocationCluster, ModelingEntity modelingEntity);

    AllocationGraph getConnectedGraph(AttachableToModel<?> element, ModelingEntity modelingEntity);
}
