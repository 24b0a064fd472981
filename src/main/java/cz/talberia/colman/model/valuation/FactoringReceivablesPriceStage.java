/*
 * Holds one staged price row for a factoring receivable: account, agreement, asset and
 * registration identifiers, a value with its currency code, and a valuation timestamp. It declares
 * no entity links, so rows relate to other records only through these string identifiers.
 */
package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class FactoringReceivablesPriceStage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACCOUNT_ID")
    private String accountID;

    @Column(name = "AGREEMENT_NUMBER")
    private String agreementNumber;

    @Column(name = "ASSET_ID")
    private String assetId;

    /**
     * No precision or scale is declared, so the column size follows the provider's default. The
     * value and its currency are separate fields, and nothing here ties them together.
     */
    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "REGISTRATION_NUMBER")
    private String registrationNumber;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALUATION_DATE")
    private Date valuationDate;

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    /**
     * Returns the stored Date object itself, so changing it changes the entity without a call to
     * setValuationDate.
     */
    public Date getValuationDate() {
        return valuationDate;
    }

    public void setValuationDate(Date valuationDate) {
        this.valuationDate = valuationDate;
    }
}
