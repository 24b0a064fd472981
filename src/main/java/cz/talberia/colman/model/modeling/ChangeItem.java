package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A change a modeling makes to one element. */
@Entity
@Table(name = "CMS_CHANGE_ITEM")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public abstract class ChangeItem extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CHANGE_TYPE")
    private String changeType;

    // The items made under an item, and its copies in the partner's other models, go with it
    // (ChangeItemUtil.collectCascadeRemoveItems).
    @OneToMany(mappedBy = "parentChangeItem", cascade = CascadeType.REMOVE)
    private Set<ChangeItem> childChangeItems = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODEL_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ModelingEntity model;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_CHANGE_ITEM_ID")
    private ChangeItem parentChangeItem;

    @OneToMany(mappedBy = "synchParentChangeItem", cascade = CascadeType.REMOVE)
    private Set<ChangeItem> synchChildChangeItems = new HashSet<>();

    // A deleted model's items leave their copies in the partner's other models, and a discarded
    // proposed model leaves a single copy linked to its item (ModelingManagerBean.discardProposedModel):
    // the copy then has no synch parent. No constraint, as the collateral's items and their copies go
    // in one delete (CollateralChangeItem.collateral).
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SYNCH_PARENT_CHANGE_ITEM_ID", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private ChangeItem synchParentChangeItem;

    /**
     * A copy of this item for another model of the partner: same kind, change and element, no
     * model and no synch parent yet. Null when the item is not copied to other models.
     */
    public abstract ChangeItem createSynchChild();

    /** Whether the other item records the same change of the same element. */
    public boolean equals0(ChangeItem other) {
        return other != null && org.hibernate.Hibernate.getClass(this).equals(org.hibernate.Hibernate.getClass(other))
                && java.util.Objects.equals(getChangeType(), other.getChangeType())
                && java.util.Objects.equals(getElement(), other.getElement());
    }

    /** The element the item changes, compared by {@link #equals0(ChangeItem)}. */
    protected abstract Object getElement();

    /** Copies the change itself (not the model, the parents or the children) into the child. */
    protected <C extends ChangeItem> C copyChangeTo(C child) {
        child.setChangeType(changeType);
        return child;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Set<ChangeItem> getChildChangeItems() {
        return childChangeItems;
    }

    public ModelingEntity getModel() {
        return model;
    }

    public void setModel(ModelingEntity model) {
        this.model = model;
    }

    public ChangeItem getParentChangeItem() {
        return parentChangeItem;
    }

    public void setParentChangeItem(ChangeItem parentChangeItem) {
        this.parentChangeItem = parentChangeItem;
    }

    public Set<ChangeItem> getSynchChildChangeItems() {
        return synchChildChangeItems;
    }

    public ChangeItem getSynchParentChangeItem() {
        return synchParentChangeItem;
    }

    public void setSynchParentChangeItem(ChangeItem synchParentChangeItem) {
        this.synchParentChangeItem = synchParentChangeItem;
    }
}
