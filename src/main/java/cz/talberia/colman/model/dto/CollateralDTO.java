/*
 * Detached copy of a collateral in a model. It keeps an agreement number, a currency, a fixed
 * limit amount and an aggregated-attributes XML string. It also holds a hand-filled actual
 * allocation result.
 */
package cz.talberia.colman.model.dto;

import java.math.BigDecimal;

public class CollateralDTO extends AttachableToModelDTO {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set by hand; the copied values can exist without it.
     */
    @ManuallySet
    private CollateralAllocationResultDTO actualResult;

    /**
     * Raw XML carried over unparsed.
     */
    private String aggregatedAttributesXml;

    private String agreementNumber;

    private String currency;

    /**
     * Nullable; unlike CollateralAssetDTO, this class has no percentage limit.
     */
    private BigDecimal limitFixedAmount;

    public CollateralAllocationResultDTO getActualResult() {
        return actualResult;
    }

    public void setActualResult(CollateralAllocationResultDTO actualResult) {
        this.actualResult = actualResult;
    }

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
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
}
