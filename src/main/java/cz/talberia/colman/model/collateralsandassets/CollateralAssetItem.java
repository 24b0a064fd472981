/*
 * Persists one item of a collateral asset: a link to its asset, a description, a valuation date
 * and a value, with Envers auditing and CollateralAssetItemHistory named in
 * @AuditedBusinessHistory. JOINED inheritance gives each subclass its own table, joined by key to
 * CMS_COLLATERAL_ASSET_ITEM. Both history sets are inverse sides owned by the history records, so
 * nothing done to them here writes a link.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.audit.AuditedBusinessHistory;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.history.CollateralAssetItemHistory;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * Envers audits the scalar columns and records the asset only by its id, because targetAuditMode
 * NOT_AUDITED does not require CollateralAsset to be audited itself.
 */
@Entity
@Table(name = "CMS_COLLATERAL_ASSET_ITEM")
@Inheritance(strategy = InheritanceType.JOINED)
@AuditedBusinessHistory(CollateralAssetItemHistory.class)
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class CollateralAssetItem extends CSDynamicBaseEntity implements CollateralAssetHistoryItem, BusinessHistoryHolder<CollateralAssetItemHistory> {

    private static final long serialVersionUID = 1L;

    // Eager: the code casts the item's asset to its class (e.g. FunctionalUnit in the valuation merge).
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ASSET_ID")
    private CollateralAsset asset;

    @NotAudited
    @OneToMany(mappedBy = "entity")
    private Set<CollateralAssetItemHistory> assetItemHistoryRecords = new HashSet<>();

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @NotAudited
    @OneToMany(mappedBy = "entity")
    private Set<CollateralAssetItemHistory> history = new HashSet<>();

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALUATION_DATE")
    private Date valuationDate;

    /**
     * Stored in VALUE_; BigDecimal equals counts scale, so 100 and 100.00 differ under equals
     * while compareTo returns 0.
     */
    @Column(name = "VALUE_")
    private BigDecimal value;

    public CollateralAsset getAsset() {
        return asset;
    }

    public void setAsset(CollateralAsset asset) {
        this.asset = asset;
    }

    public Set<CollateralAssetItemHistory> getAssetItemHistoryRecords() {
        return assetItemHistoryRecords;
    }

    public void setAssetItemHistoryRecords(Set<CollateralAssetItemHistory> assetItemHistoryRecords) {
        this.assetItemHistoryRecords = assetItemHistoryRecords;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<CollateralAssetItemHistory> getHistory() {
        return history;
    }

    public void setHistory(Set<CollateralAssetItemHistory> history) {
        this.history = history;
    }

    public Date getValuationDate() {
        return valuationDate;
    }

    public void setValuationDate(Date valuationDate) {
        this.valuationDate = valuationDate;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
