package cz.talberia.colman.model.allocation.graph;

public interface AllocationClusteredConnection extends AllocationClusteredEntity {

    AllocationClusteredEntity getClusteredEntity0();

    AllocationClusteredEntity getClusteredEntity1();
}
