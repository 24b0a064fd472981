/*
 * Maps a collateral to CMS_COLLATERAL, with most of its columns coming from CollateralGen. This
 * class adds the state checks, the effectiveness dates and the fixed answers that the allocation
 * graph, the modeling and the visible-id lookup need. Envers audits it but stores only the ids of
 * related entities, and business history records go to CollateralHistory.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.Pledge;
import cz.talberia.colman.model.VisibleEntityIdOwner;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.audit.AuditedBusinessHistory;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import java.util.Calendar;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Table(name = "CMS_COLLATERAL")
@AuditedBusinessHistory(CollateralHistory.class)
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class Collateral extends CollateralGen implements Pledge, AttachableToModel<CollateralChangeItem>, VisibleEntityIdOwner, BusinessHistoryHolder<CollateralHistory> {

    private static final long serialVersionUID = 1L;

    /** The collateral asset under the name "asset" that WatchdogU6ProcessManagerBean's query uses; read only. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID", insertable = false, updatable = false)
    private CollateralAsset asset;

    /**
     * Each state's lower-case text is the value isTerminated and isActive compare with getState().
     */
    public enum States {
        MODELED("modeled"), APPROVED("approved"), PREACTIVATED("preactivated"), ACTIVATED("activated"), TERMINATED("terminated");

        private final String text;

        States(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /** First day of the new civil code: pledges effective from this day on follow it. */
    public static Date getEffectivenessLimitDate() {
        // A new Calendar on each call, so every caller gets its own Date object.
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day that getInstance filled in, so the result is
        // midnight of that day in the default time zone.
        calendar.clear();
        calendar.set(2014, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    public Date getNormalOrForcedEffectivenessDate() {
        // The forced date wins whenever it is set; only a null forced date falls back to the
        // normal effectiveness date.
        return getForcedEffectivenessDate() != null ? getForcedEffectivenessDate() : getEffectivenessDate();
    }

    public boolean isTerminated() {
        // The constant is on the left, so a null state gives false instead of throwing.
        return States.TERMINATED.getText().equals(getState());
    }

    public boolean isActive() {
        return States.ACTIVATED.getText().equals(getState());
    }

    public GraphElement getGraphElement() {
        return GraphElement.COLLATERAL;
    }

    public Class<CollateralChangeItem> getChangeItemClass() {
        return CollateralChangeItem.class;
    }

    public String getAttrNameInChangeItem() {
        return "collateral";
    }

    public String getVisibleEntityId() {
        return getCollateralID();
    }

    /** Collateral id and asset id, in the column order of the cluster queries. */
    public Object[] getObjectArrayRepresentation() {
        // For example, collateral 12 with asset 7 gives {12, 7}, and collateral 12 with no asset
        // gives {12, null}.
        return new Object[] {getId(), getCollateralAsset() == null ? null : getCollateralAsset().getId()};
    }

    public Collateral getCollateral() {
        return this;
    }
}
