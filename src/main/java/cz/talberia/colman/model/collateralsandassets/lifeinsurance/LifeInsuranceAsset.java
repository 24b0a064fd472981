package cz.talberia.colman.model.collateralsandassets.lifeinsurance;

import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class LifeInsuranceAsset extends cz.talberia.colman.model.collateralsandassets.CollateralAsset {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private LifeInsInsuranceCompany blockedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    private LifeInsCollector blockedFor;

    @Temporal(TemporalType.TIMESTAMP)
    private Date insuraceContractSignatureDate;

    private BigDecimal insuranceAmount;

    private String insuranceCompany;

    private String insuranceContractNo;

    @ManyToOne(fetch = FetchType.LAZY)
    private LifeInsInsuredPerson insured;

    private String paymentPeriodicity;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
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
