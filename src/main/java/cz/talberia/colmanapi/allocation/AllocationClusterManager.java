/*
 * Local EJB business interface for allocation clusters. It defines all clusters and loads a
 * cluster eagerly by cluster id, collateral, collateral asset or clustered entity. It also takes
 * updates when a clustered connection joins entities or when two clustered entities are split
 * apart.
 */
package cz.talberia.colmanapi.allocation;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredConnection;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;

import javax.ejb.Local;

/**
 * Business interface of {@code AllocationClusterManagerBean}.
 */
@Local
public interface AllocationClusterManager {

    void defineAllClusters();

    AllocationCluster findAllocationClusterEager(Long clusterId);

    AllocationCluster findAllocationClusterEagerForCollateral(Collateral collateral);

    AllocationCluster findAllocationClusterEagerWithLinks(Long clusterId);

    AllocationCluster findAllocationClusterEagerForCollateralAsset(CollateralAsset collateralAsset);

    /**
     * Takes the whole connection, while the split counterpart takes the two clustered entities on
     * either side.
     */
    void updateClusterOnJoin(AllocationClusteredConnection connection);

    void updateClusterOnSplit(AllocationClusteredEntity e0, AllocationClusteredEntity e1);

    <E extends AllocationClusteredEntity> E findEagerlyAllocationCluster(E entity);

    AllocationCluster findClusterForAllocationRun(AllocationClusteredEntity clusteredEntity);
}
