/*
 * Abstract base for copies of elements placed in a model. Identity is based on the id and the
 * exact runtime class, so copies of different subclasses with the same id stay distinct.
 */
package cz.talberia.colman.model.dto;

/** Snapshot copy of an element that can be attached to a model. */
public abstract class AttachableToModelDTO extends BaseEntityDTO {

    private static final long serialVersionUID = 1L;

    private String businessEntityDescriptorId;

    /**
     * Primitive, so it is false until set by hand.
     */
    @ManuallySet
    private boolean newlyCreatedInModel;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A copy with a null id equals only itself, so unsaved copies do not collapse in a set.
        // Example: a BasicLoanDTO with id 5 is not equal to a CollateralDTO with id 5, because the
        // classes differ.
        if (o == null || getClass() != o.getClass() || getId() == null) {
            return false;
        }
        return getId().equals(((AttachableToModelDTO) o).getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because such objects equal
        // only themselves.
        return getId() == null ? 0 : getId().hashCode();
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public boolean isNewlyCreatedInModel() {
        return newlyCreatedInModel;
    }

    public void setNewlyCreatedInModel(boolean newlyCreatedInModel) {
        this.newlyCreatedInModel = newlyCreatedInModel;
    }
}
