/*
 * JPA entity that records one change of a CollateralAssetItem through BusinessHistoryInterface, in
 * table CMS_COLL_ASSET_ITEM_HIST. Each row keeps the changed item, a transition text, source and
 * target entity texts, the target's id and description, and a pair of revision numbers. Every text
 * column is declared with length 4000. All values are set through plain setters, with no
 * cross-field checks.
 */
package cz.talberia.colman.model.history;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import javax.persistence.*;

/** A change in the history of a collateral asset item. */
@Entity
@Table(name = "CMS_COLL_ASSET_ITEM_HIST")
public class CollateralAssetItemHistory extends CSDynamicBaseEntity implements BusinessHistoryInterface<CollateralAssetItem> {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy owning link on COLLATERAL_ASSET_ITEM_ID; many history rows can refer to one item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ITEM_ID")
    private CollateralAssetItem entity;

    /**
     * Transition, source and target texts are free strings up to 4000 characters; their content is
     * not parsed here.
     */
    @Column(name = "TRANSITION", length = 4000)
    private String transition;

    @Column(name = "SOURCE_ENTITY", length = 4000)
    private String sourceEntity;

    @Column(name = "TARGET_ENTITY", length = 4000)
    private String targetEntity;

    /**
     * Stored as a bare id, not a relation, so JPA neither loads nor checks the target.
     */
    @Column(name = "TARGET_ID")
    private Long targetId;

    /**
     * Description kept beside targetId.
     */
    @Column(name = "TARGET_DESCRIPTION", length = 4000)
    private String targetDescription;

    /**
     * The two revisions are separate nullable Longs; no ordering between them is enforced.
     */
    @Column(name = "CURRENT_REVISION")
    private Long currentRevision;

    @Column(name = "PREVIOUS_REVISION")
    private Long previousRevision;

    public CollateralAssetItem getEntity() {
        return entity;
    }

    public void setEntity(CollateralAssetItem entity) {
        this.entity = entity;
    }

    public String getTransition() {
        return transition;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getTargetDescription() {
        return targetDescription;
    }

    public void setTargetDescription(String targetDescription) {
        this.targetDescription = targetDescription;
    }

    public Long getCurrentRevision() {
        return currentRevision;
    }

    public void setCurrentRevision(Long currentRevision) {
        this.currentRevision = currentRevision;
    }

    public Long getPreviousRevision() {
        return previousRevision;
    }

    public void setPreviousRevision(Long previousRevision) {
        this.previousRevision = previousRevision;
    }
}
