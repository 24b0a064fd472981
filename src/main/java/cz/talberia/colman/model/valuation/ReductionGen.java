/*
 * Maps a reduction of a collateral asset: the asset it applies to, a percentage and a text reason.
 * As a mapped superclass it has no table of its own, and its columns land in the table of each
 * entity subclass, here Reduction's.
 */
package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import java.math.BigDecimal;
import javax.persistence.*;

@MappedSuperclass
public abstract class ReductionGen extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    /**
     * No precision, scale or range check is declared, so the code does not fix whether 15 or 0.15
     * stands for fifteen percent.
     */
    @Column(name = "PERCENTAGE")
    private BigDecimal percentage;

    @Column(name = "REASON")
    private String reason;

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
