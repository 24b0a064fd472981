/*
 * JPA entity for a saved filter row in CMS_MODELING_FILTER, tied to one ModelingEntity through
 * MODELING_ENTITY_ID.
 */
package cz.talberia.colman.model.filter;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.modeling.ModelingEntity;
import javax.persistence.*;

/** The filter a user keeps for a model's screens. */
@Entity
@Table(name = "CMS_MODELING_FILTER")
public class ModelingFilter extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy owning many-to-one; several filters can point at one model.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODELING_ENTITY_ID")
    private ModelingEntity modelingEntity;

    public ModelingEntity getModelingEntity() {
        return modelingEntity;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }
}
