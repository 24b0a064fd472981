/*
 * Maps a pledge that a third-party pledger grants over a collateral asset, with contract data,
 * amount limits, ranks and validity dates, and implements the Pledge interface. Apart from plain
 * accessors it derives two values: an effective date, where a forced date overrides the normal
 * one, and whether the pledge is still active, judged against validTo and the current clock.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.Pledge;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class ThirdPartyPledge extends CSDynamicBaseEntity implements Pledge {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy references: the asset, the property certificate entry and the pledger are each loaded
     * on first access, not together with the pledge itself.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    @Column(name = "CONTRACT_IDENTIFICATION")
    private String contractIdentification;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CONTRACT_SIGNATURE_DATE")
    private Date contractSignatureDate;

    @Column(name = "CURRENCY")
    private String currency;

    /**
     * The normal effectiveness date; getNormalOrForcedEffectivenessDate returns it only while
     * forcedEffectivenessDate is null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EFFECTIVENESS_DATE")
    private Date effectivenessDate;

    /**
     * eligibilityRank and rank are two independent numeric columns; neither is derived from the
     * other in this class.
     */
    @Column(name = "ELIGIBILITY_RANK")
    private BigDecimal eligibilityRank;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FORCED_EFFECTIVENESS_DATE")
    private Date forcedEffectivenessDate;

    /**
     * Each limit is kept as an amount and a BCCY amount in separate columns, and no code here
     * converts between them, so updating one leaves the other unchanged; the reduced limit pair
     * follows the same pattern.
     */
    @Column(name = "LIMIT_FIXED_AMOUNT")
    private BigDecimal limitFixedAmount;

    @Column(name = "LIMIT_FIXED_AMOUNT_BCCY")
    private BigDecimal limitFixedAmountBCCY;

    /**
     * Length 4000 sets the column size; longer text is not checked here and is left to the
     * database.
     */
    @Column(name = "NOTE", length = 4000)
    private String note;

    @Column(name = "OTHER_PLEDGE_HOLDER")
    private String otherPledgeHolder;

    @Column(name = "PLEDGE_REGISTRY_RECORD_NUMBER")
    private String pledgeRegistryRecordNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTY_CERTIFICATE_ENTRY_ID")
    private PropertyCertificateEntry propertyCertificateEntry;

    @Column(name = "RANK_")
    private BigDecimal rank;

    @Column(name = "REDUCED_LIMIT_FIXED_AMOUNT")
    private BigDecimal reducedLimitFixedAmount;

    @Column(name = "REDUCEDLIMIT_FIXED_AMOUNT_BCCY")
    private BigDecimal reducedlimitFixedAmountBCCY;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SEAL_DATE")
    private Date sealDate;

    /**
     * Boxed Boolean, so the value can be null as well as true or false, and unboxing a null into a
     * primitive throws NullPointerException.
     */
    @Column(name = "SYNDICATED_LOAN")
    private Boolean syndicatedLoan;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "THIRD_PARTY_PLEDGER_ID")
    private ThirdPartyPledger thirdPartyPledger;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String contractIdentification) {
        this.contractIdentification = contractIdentification;
    }

    public Date getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(Date contractSignatureDate) {
        this.contractSignatureDate = contractSignatureDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(Date effectivenessDate) {
        this.effectivenessDate = effectivenessDate;
    }

    public BigDecimal getEligibilityRank() {
        return eligibilityRank;
    }

    public void setEligibilityRank(BigDecimal eligibilityRank) {
        this.eligibilityRank = eligibilityRank;
    }

    public Date getForcedEffectivenessDate() {
        return forcedEffectivenessDate;
    }

    public void setForcedEffectivenessDate(Date forcedEffectivenessDate) {
        this.forcedEffectivenessDate = forcedEffectivenessDate;
    }

    public BigDecimal getLimitFixedAmount() {
        return limitFixedAmount;
    }

    public void setLimitFixedAmount(BigDecimal limitFixedAmount) {
        this.limitFixedAmount = limitFixedAmount;
    }

    public BigDecimal getLimitFixedAmountBCCY() {
        return limitFixedAmountBCCY;
    }

    public void setLimitFixedAmountBCCY(BigDecimal limitFixedAmountBCCY) {
        this.limitFixedAmountBCCY = limitFixedAmountBCCY;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOtherPledgeHolder() {
        return otherPledgeHolder;
    }

    public void setOtherPledgeHolder(String otherPledgeHolder) {
        this.otherPledgeHolder = otherPledgeHolder;
    }

    public String getPledgeRegistryRecordNumber() {
        return pledgeRegistryRecordNumber;
    }

    public void setPledgeRegistryRecordNumber(String pledgeRegistryRecordNumber) {
        this.pledgeRegistryRecordNumber = pledgeRegistryRecordNumber;
    }

    public PropertyCertificateEntry getPropertyCertificateEntry() {
        return propertyCertificateEntry;
    }

    public void setPropertyCertificateEntry(PropertyCertificateEntry propertyCertificateEntry) {
        this.propertyCertificateEntry = propertyCertificateEntry;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal rank) {
        this.rank = rank;
    }

    public BigDecimal getReducedLimitFixedAmount() {
        return reducedLimitFixedAmount;
    }

    public void setReducedLimitFixedAmount(BigDecimal reducedLimitFixedAmount) {
        this.reducedLimitFixedAmount = reducedLimitFixedAmount;
    }

    public BigDecimal getReducedlimitFixedAmountBCCY() {
        return reducedlimitFixedAmountBCCY;
    }

    public void setReducedlimitFixedAmountBCCY(BigDecimal reducedlimitFixedAmountBCCY) {
        this.reducedlimitFixedAmountBCCY = reducedlimitFixedAmountBCCY;
    }

    public Date getSealDate() {
        return sealDate;
    }

    public void setSealDate(Date sealDate) {
        this.sealDate = sealDate;
    }

    public Boolean getSyndicatedLoan() {
        return syndicatedLoan;
    }

    public void setSyndicatedLoan(Boolean syndicatedLoan) {
        this.syndicatedLoan = syndicatedLoan;
    }

    public ThirdPartyPledger getThirdPartyPledger() {
        return thirdPartyPledger;
    }

    public void setThirdPartyPledger(ThirdPartyPledger thirdPartyPledger) {
        this.thirdPartyPledger = thirdPartyPledger;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * Returns the forced date when one is set, otherwise the normal one: forced null and normal
     * date D gives D, both set gives the forced date, and both null gives null.
     */
    public Date getNormalOrForcedEffectivenessDate() {
        return getForcedEffectivenessDate() != null ? getForcedEffectivenessDate() : getEffectivenessDate();
    }

    /** A third-party pledge is active until its validity ends. */
    public boolean isActive() {
        // Compares validTo with the clock at call time, time of day included: a null validTo
        // counts as open-ended and active, a validTo equal to now is not before now and still
        // counts as active, and one a millisecond earlier is inactive. The same pledge can
        // therefore turn inactive between two calls with no change to its data.
        return getValidTo() == null || !getValidTo().before(new Date());
    }
}
