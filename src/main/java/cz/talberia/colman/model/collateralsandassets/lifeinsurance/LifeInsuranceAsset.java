/*
 * Maps a life insurance policy pledged as collateral: the contract details, the insured person,
 * the insurance company where it is blocked and the collector it is blocked for. The three partner
 * links load lazily. The company and the insured person are persisted or merged together with the
 * asset, while the collector must already exist. Envers audits the asset's columns and keeps the
 * partner references without auditing the partners.
 */
package cz.talberia.colman.model.collateralsandassets.lifeinsurance;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class LifeInsuranceAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    // The insurance company's link of the registration's converter (CMSCollateralAssetToLifeInsuranceAssetConverter) is saved with the asset.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "BLOCKED_AT_ID")
    private LifeInsInsuranceCompany blockedAt;

    /**
     * Unlike blockedAt and insured, this link has no cascade, so a new collector has to be
     * persisted before the asset is saved, or flushing the asset fails.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BLOCKED_FOR_ID")
    private LifeInsCollector blockedFor;

    /**
     * Stored as a timestamp, so the time of day is kept along with the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "INSURACE_CONTRACT_SIGNATURE_DATE")
    private Date insuraceContractSignatureDate;

    @Column(name = "INSURANCE_AMOUNT")
    private BigDecimal insuranceAmount;

    /**
     * A free-text company name kept in its own column, separate from the blockedAt company entity;
     * nothing here keeps the two in agreement.
     */
    @Column(name = "INSURANCE_COMPANY")
    private String insuranceCompany;

    @Column(name = "INSURANCE_CONTRACT_NO")
    private String insuranceContractNo;

    /**
     * Persisting or merging the asset carries the insured person along with it. Removing the asset
     * does not remove the person.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "INSURED_ID")
    private LifeInsInsuredPerson insured;

    @Column(name = "PAYMENT_PERIODICITY")
    private String paymentPeriodicity;

    /**
     * validFrom and validTo are independent timestamps, and the entity does not check that the
     * start comes before the end.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_FROM")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    public LifeInsInsuranceCompany getBlockedAt() {
        return blockedAt;
    }

    public void setBlockedAt(LifeInsInsuranceCompany blockedAt) {
        this.blockedAt = blockedAt;
    }

    public LifeInsCollector getBlockedFor() {
        return blockedFor;
    }

    public void setBlockedFor(LifeInsCollector blockedFor) {
        this.blockedFor = blockedFor;
    }

    public Date getInsuraceContractSignatureDate() {
        return insuraceContractSignatureDate;
    }

    public void setInsuraceContractSignatureDate(Date insuraceContractSignatureDate) {
        this.insuraceContractSignatureDate = insuraceContractSignatureDate;
    }

    public BigDecimal getInsuranceAmount() {
        return insuranceAmount;
    }

    public void setInsuranceAmount(BigDecimal insuranceAmount) {
        this.insuranceAmount = insuranceAmount;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getInsuranceContractNo() {
        return insuranceContractNo;
    }

    public void setInsuranceContractNo(String insuranceContractNo) {
        this.insuranceContractNo = insuranceContractNo;
    }

    public LifeInsInsuredPerson getInsured() {
        return insured;
    }

    public void setInsured(LifeInsInsuredPerson insured) {
        this.insured = insured;
    }

    public String getPaymentPeriodicity() {
        return paymentPeriodicity;
    }

    public void setPaymentPeriodicity(String paymentPeriodicity) {
        this.paymentPeriodicity = paymentPeriodicity;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
}
