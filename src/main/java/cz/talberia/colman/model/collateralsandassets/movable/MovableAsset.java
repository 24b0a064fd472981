/*
 * Maps movable property pledged as collateral, with its owners, depreciation group, evaluation
 * price and date, and a flag for an overridden maximum economic validity. The owners are held in a
 * set whose link is stored from the MovableOwner side and cascaded on persist and merge.
 */
package cz.talberia.colman.model.collateralsandassets.movable;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.MovableOwner;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class MovableAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    /**
     * Each MovableOwner's movableAsset field stores this link, so a new owner needs that field set
     * as well as being added here. Persisting or merging the asset then carries new owners with
     * it. Changes to the set are left out of Envers revisions.
     */
    @NotAudited
    @OneToMany(mappedBy = "movableAsset", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<MovableOwner> assetOwners = new HashSet<>();

    @Column(name = "DEPRECIATION_GROUP")
    private String depreciationGroup;

    /**
     * The price and its date are separate columns set independently; the date is a timestamp that
     * keeps the time of day.
     */
    @Column(name = "EVALUATION_PRICE")
    private BigDecimal evaluationPrice;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_PRICE_DATE")
    private Date evaluationPriceDate;

    /**
     * A boxed Boolean, so the column can be null as well as true or false. Unboxing a null value
     * into a boolean throws NullPointerException.
     */
    @Column(name = "MAXIMUM_ASSET_ECONOMIC_VALIDITY_OVERRIDDEN")
    private Boolean maximumAssetEconomicValidityOverridden;

    public Set<MovableOwner> getAssetOwners() {
        return assetOwners;
    }

    public void setAssetOwners(Set<MovableOwner> assetOwners) {
        this.assetOwners = assetOwners;
    }

    public String getDepreciationGroup() {
        return depreciationGroup;
    }

    public void setDepreciationGroup(String depreciationGroup) {
        this.depreciationGroup = depreciationGroup;
    }

    public BigDecimal getEvaluationPrice() {
        return evaluationPrice;
    }

    public void setEvaluationPrice(BigDecimal evaluationPrice) {
        this.evaluationPrice = evaluationPrice;
    }

    public Date getEvaluationPriceDate() {
        return evaluationPriceDate;
    }

    public void setEvaluationPriceDate(Date evaluationPriceDate) {
        this.evaluationPriceDate = evaluationPriceDate;
    }

    public Boolean getMaximumAssetEconomicValidityOverridden() {
        return maximumAssetEconomicValidityOverridden;
    }

    public void setMaximumAssetEconomicValidityOverridden(Boolean maximumAssetEconomicValidityOverridden) {
        this.maximumAssetEconomicValidityOverridden = maximumAssetEconomicValidityOverridden;
    }
}
