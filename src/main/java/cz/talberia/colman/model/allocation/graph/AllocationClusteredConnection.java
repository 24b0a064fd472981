package cz.talberia.colman.model.allocation.graph;

/** A clustered entity that connects two others (the loan-collateral link). */
public interface AllocationClusteredConnection extends AllocationClusteredEntity {

    AllocationClusteredEntity getClusteredEntity0();

    AllocationClusteredEntity getClusteredEntity1();
}
