package cz.talberia.colman.model.collateralsandassets.movable;

import cz.talberia.colman.model.partner.MovableOwner;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class MovableAsset extends cz.talberia.colman.model.collateralsandassets.CollateralAsset {

    private static final long serialVersionUID = 1L;

    @ManyToMany
    private Set<MovableOwner> assetOwners = new HashSet<>();

    private String depreciationGroup;

    private BigDecimal evaluationPrice;

    @Temporal(TemporalType.TIMESTAMP)
    private Date evaluationPriceDate;

    private int maximumAssetEconomicValidity;

    private boolean maximumAssetEconomicValidityOverridden;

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

    public int getMaximumAssetEconomicValidity() {
        return maximumAssetEconomicValidity;
    }

    public void setMaximumAssetEconomicValidity(int maximumAssetEconomicValidity) {
        this.maximumAssetEconomicValidity = maximumAssetEconomicValidity;
    }

    public boolean getMaximumAssetEconomicValidityOverridden() {
        return maximumAssetEconomicValidityOverridden;
    }

    public void setMaximumAssetEconomicValidityOverridden(boolean maximumAssetEconomicValidityOverridden) {
        this.maximumAssetEconomicValidityOverridden = maximumAssetEconomicValidityOverridden;
    }
}
