/*
 * Abstract serializable base for detached allocation result copies. It adds a business entity
 * descriptor id to the inherited id. The type parameter S names the AllocationResult type that
 * each subclass copies.
 */
package cz.talberia.colman.model.dto;

import cz.talberia.colman.model.allocation.AllocationResult;

/** Snapshot copy of an allocation result. */
public abstract class AllocationResultDTO<S extends AllocationResult> extends BaseEntityDTO {

    private static final long serialVersionUID = 1L;

    /**
     * Plain string with no format check; setters store it as given.
     */
    private String businessEntityDescriptorId;

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }
}
