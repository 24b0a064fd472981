package cz.talberia.colman.model.allocation.graph;

import cz.talberia.colman.model.allocation.AllocationCluster;

/** An entity that belongs to an allocation cluster. */
public interface AllocationClusteredEntity {

    Long getId();

    /** The graph element kind of this entity (asset, collateral, loan, MPL or loan-collateral link). */
    default GraphElement getGraphElement() {
        return GraphElement.byEntity((hu.appello.webdp.model.common.BusinessEntityHolder<?>) this);
    }

    /**
     * The entity class to load this element with: the topmost entity class of its hierarchy (BasicLoan, Collateral,
     * CollateralAsset), by which the model's elements are keyed (ModelingManagerBean.getAllElements).
     */
    @SuppressWarnings("unchecked")
    default <E> Class<E> getJpaClass() {
        Class<?> c = org.hibernate.Hibernate.getClass(this);
        while (c.getSuperclass().isAnnotationPresent(javax.persistence.Entity.class)) {
            c = c.getSuperclass();
        }
        return (Class<E>) c;
    }

    AllocationCluster getAllocationCluster();

    void setAllocationCluster(AllocationCluster allocationCluster);

    Object[] getObjectArrayRepresentation();
}
