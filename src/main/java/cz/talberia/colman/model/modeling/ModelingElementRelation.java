/*
 * Abstract JPA root for the rows that place an element in a modeling. All subtypes share
 * CMS_MODELING_ELEMENT_RELATION and are told apart by DTYPE. Each row holds a hidden flag and its
 * model.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An element (loan, collateral or asset) shown in a modeling. */
@Entity
@Table(name = "CMS_MODELING_ELEMENT_RELATION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public abstract class ModelingElementRelation extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so null is possible. Test it with Boolean.TRUE.equals rather than by
     * unboxing.
     */
    @Column(name = "HIDDEN")
    private Boolean hidden;

    /**
     * ModelingEntity.modelingElementRelations maps this side with REMOVE cascade. Removing a model
     * through the entity manager therefore removes its relation rows too.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODEL_ID")
    private ModelingEntity modelingEntity;

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public ModelingEntity getModelingEntity() {
        return modelingEntity;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }
}
