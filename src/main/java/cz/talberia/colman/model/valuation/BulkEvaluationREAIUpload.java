/*
 * Maps one row of a bulk valuation upload: base value, currency and given haircut for a collateral
 * asset referenced by id.
 */
package cz.talberia.colman.model.valuation;

import hu.appello.webdp.model.common.BaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class BulkEvaluationREAIUpload extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    /**
     * A plain id, not a relation: nothing loads the asset or checks that it exists, so a wrong id
     * is stored as given.
     */
    @Column(name = "COLLATERAL_ASSET_ID")
    private Long collateralAssetId;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "GIVEN_HAIRCUT")
    private BigDecimal givenHaircut;

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public Long getCollateralAssetId() {
        return collateralAssetId;
    }

    public void setCollateralAssetId(Long collateralAssetId) {
        this.collateralAssetId = collateralAssetId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getGivenHaircut() {
        return givenHaircut;
    }

    public void setGivenHaircut(BigDecimal givenHaircut) {
        this.givenHaircut = givenHaircut;
    }
}
