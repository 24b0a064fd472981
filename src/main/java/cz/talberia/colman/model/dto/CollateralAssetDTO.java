/*
 * Detached copy of a collateral asset in a model. It keeps base and realizable values, a haircut,
 * a currency, and a limit given as a fixed amount or a percentage together with a ceiling type.
 * Three fields are filled by hand: the actual result, the subtype settings and the floating flag.
 * Copied fields and hand-filled fields are set in separate steps, so a copy can hold values before
 * it has a result.
 */
package cz.talberia.colman.model.dto;

import java.math.BigDecimal;

public class CollateralAssetDTO extends AttachableToModelDTO {

    private static final long serialVersionUID = 1L;

    /**
     * Null until assigned; the copied values do not depend on it.
     */
    @ManuallySet
    private AssetAllocationResultDTO actualResult;

    /**
     * Stores the reference as given; the class here is CollateralSubtypeSettingsDTO despite the
     * field name.
     */
    @ManuallySet
    private CollateralSubtypeSettingsDTO collateralTypeSettings;

    /**
     * Primitive, so it reads false until set by hand.
     */
    @ManuallySet
    private boolean floating;

    /**
     * Nullable; no range is enforced on the haircut.
     */
    private BigDecimal actualHaircut;

    private BigDecimal baseValue;

    /**
     * Free string; its allowed values are not checked here.
     */
    private String ceilingType;

    private String currency;

    /**
     * Both the fixed amount and the percentage are kept; this class does not choose between them.
     */
    private BigDecimal limitFixedAmount;

    private BigDecimal limitPercentage;

    /**
     * Independent of baseValue; nothing here derives one from the other.
     */
    private BigDecimal realizableValue;

    public AssetAllocationResultDTO getActualResult() {
        return actualResult;
    }

    public void setActualResult(AssetAllocationResultDTO actualResult) {
        this.actualResult = actualResult;
    }

    public CollateralSubtypeSettingsDTO getCollateralTypeSettings() {
        return collateralTypeSettings;
    }

    public void setCollateralTypeSettings(CollateralSubtypeSettingsDTO collateralTypeSettings) {
        this.collateralTypeSettings = collateralTypeSettings;
    }

    public boolean isFloating() {
        return floating;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    public BigDecimal getActualHaircut() {
        return actualHaircut;
    }

    public void setActualHaircut(BigDecimal actualHaircut) {
        this.actualHaircut = actualHaircut;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public String getCeilingType() {
        return ceilingType;
    }

    public void setCeilingType(String ceilingType) {
        this.ceilingType = ceilingType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getLimitFixedAmount() {
        return limitFixedAmount;
    }

    public void setLimitFixedAmount(BigDecimal limitFixedAmount) {
        this.limitFixedAmount = limitFixedAmount;
    }

    public BigDecimal getLimitPercentage() {
        return limitPercentage;
    }

    public void setLimitPercentage(BigDecimal limitPercentage) {
        this.limitPercentage = limitPercentage;
    }

    public BigDecimal getRealizableValue() {
        return realizableValue;
    }

    public void setRealizableValue(BigDecimal realizableValue) {
        this.realizableValue = realizableValue;
    }
}
