package cz.talberia.colman.model.allocation.graph;

import cz.talberia.colman.model.allocation.AllocationCluster;

/** An entity that belongs to an allocation cluster. */
public interface AllocationClusteredEntity {

    Long getId();

    /** The graph element kind of this entity (asset, collateral, loan, MPL or loan-collateral link). */
    default GraphElement getGraphElement() {
        return GraphElement.byEntity((hu.appello.webdp.model.common.BusinessEntityHolder<?>) this);
    }

    /** The entity class to load this element with (the class behind a Hibernate proxy). */
    @SuppressWarnings("unchecked")
    default <E> Class<E> getJpaClass() {
        return (Class<E>) org.hibernate.Hibernate.getClass(this);
    }

    AllocationCluster getAllocationCluster();

    void setAllocationCluster(AllocationCluster allocationCluster);

    Object[] getObjectArrayRepresentation();
}
