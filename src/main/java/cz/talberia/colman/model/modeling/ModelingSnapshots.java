/*
 * Persists snapshots of a modeling in CMS_MODELING_SNAPSHOTS: a binary content, a state string and
 * a text content, each tied to one ModelingEntity. Rows are filled through setters. Only the state
 * and the text content can be read back through this class; the binary content and the owning
 * entity have setters only.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A snapshot of a modeling: its collateral overview sheet and graph. */
@Entity
@Table(name = "CMS_MODELING_SNAPSHOTS")
public class ModelingSnapshots extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as a large object. setCosContent keeps the array reference it is given, so changing
     * that array before the row is flushed changes what is persisted.
     */
    @Lob
    @Column(name = "COS_CONTENT")
    private byte[] cosContent;

    // A model's snapshots go with it when the model is deleted.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODELING_ENTITY_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ModelingEntity modelingEntity;

    /**
     * No length is set here, so the column length falls to the JPA default of 255 characters.
     */
    @Column(name = "MODELING_STATE")
    private String modelingState;

    /**
     * A text large object, so it is not capped like modelingState.
     */
    @Lob
    @Column(name = "SNAPSHOT_CONTENT")
    private String snapshotContent;

    public void setCosContent(byte[] cosContent) {
        this.cosContent = cosContent;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }

    public String getModelingState() {
        return modelingState;
    }

    public void setModelingState(String modelingState) {
        this.modelingState = modelingState;
    }

    public String getSnapshotContent() {
        return snapshotContent;
    }

    public void setSnapshotContent(String snapshotContent) {
        this.snapshotContent = snapshotContent;
    }
}
