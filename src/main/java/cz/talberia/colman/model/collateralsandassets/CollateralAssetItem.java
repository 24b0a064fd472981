package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.history.CollateralAssetItemHistory;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_COLLATERAL_ASSET_ITEM")
@Inheritance(strategy = InheritanceType.JOINED)
public class CollateralAssetItem extends cz.talberia.colman.model.CSDynamicBaseEntity implements cz.talberia.colman.model.CollateralAssetHistoryItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAsset asset;

    @Transient
    private Set<Object> assetItemHistoryRecords = new HashSet<>();

    private String description;

    @ManyToMany
    private Set<CollateralAssetItemHistory> history = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date valuationDate;

    @Column(name = "VALUE_")
    private BigDecimal value;

    public CollateralAsset getAsset() {
        return asset;
    }

    public void setAsset(CollateralAsset asset) {
        this.asset = asset;
    }

    public Set<Object> getAssetItemHistoryRecords() {
        return assetItemHistoryRecords;
    }

    public void setAssetItemHistoryRecords(Set<Object> assetItemHistoryRecords) {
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

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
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
