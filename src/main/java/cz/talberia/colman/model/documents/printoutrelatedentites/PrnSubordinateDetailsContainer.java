package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_SUBORDINATE_DETAILS_CONTAINER")
public class PrnSubordinateDetailsContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @Column(name = "CONTRACT_NAME")
    private String contractName;

    @Column(name = "LIMIT_AMOUNT")
    private BigDecimal limitAmount;

    @Column(name = "LIMIT_CURRENCY")
    private String limitCurrency;

    @Column(name = "LIMIT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date limitDate;

    @OneToMany(mappedBy = "prnSubordinatedContainer")
    private Set<PrnSubordinateContractsContainer> prnSubordinateContractsContainers = new HashSet<>();

    @Column(name = "RECEIVABLES_AMOUNT")
    private BigDecimal receivablesAmount;

    @Column(name = "RECEIVABLES_CURRENCY")
    private String receivablesCurrency;

    @Column(name = "RECEIVABLES_ORIGIN_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date receivablesOriginDate;

    @Column(name = "RECEIVABLES_TYPE")
    private String receivablesType;

    @Column(name = "SIGNATURE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date signatureDate;

    @Column(name = "SURCHARGE_AGREEMENT")
    private String surchargeAgreement;

    @Column(name = "SURCHARGE_AMOUNT")
    private BigDecimal surchargeAmount;

    @Column(name = "SURCHARGE_CONTRACT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date surchargeContractDate;

    @Column(name = "SURCHARGE_CURRENCY")
    private String surchargeCurrency;

    @Column(name = "SURCHARGE_REFUND_DECISION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date surchargeRefundDecisionDate;

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public BigDecimal getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(BigDecimal limitAmount) {
        this.limitAmount = limitAmount;
    }

    public String getLimitCurrency() {
        return limitCurrency;
    }

    public void setLimitCurrency(String limitCurrency) {
        this.limitCurrency = limitCurrency;
    }

    public Date getLimitDate() {
        return limitDate;
    }

    public void setLimitDate(Date limitDate) {
        this.limitDate = limitDate;
    }

    public Set<PrnSubordinateContractsContainer> getPrnSubordinateContractsContainers() {
        return prnSubordinateContractsContainers;
    }

    public void setPrnSubordinateContractsContainers(Set<PrnSubordinateContractsContainer> prnSubordinateContractsContainers) {
        this.prnSubordinateContractsContainers = prnSubordinateContractsContainers;
    }

    public BigDecimal getReceivablesAmount() {
        return receivablesAmount;
    }

    public void setReceivablesAmount(BigDecimal receivablesAmount) {
        this.receivablesAmount = receivablesAmount;
    }

    public String getReceivablesCurrency() {
        return receivablesCurrency;
    }

    public void setReceivablesCurrency(String receivablesCurrency) {
        this.receivablesCurrency = receivablesCurrency;
    }

    public Date getReceivablesOriginDate() {
        return receivablesOriginDate;
    }

    public void setReceivablesOriginDate(Date receivablesOriginDate) {
        this.receivablesOriginDate = receivablesOriginDate;
    }

    public String getReceivablesType() {
        return receivablesType;
    }

    public void setReceivablesType(String receivablesType) {
        this.receivablesType = receivablesType;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    public String getSurchargeAgreement() {
        return surchargeAgreement;
    }

    public void setSurchargeAgreement(String surchargeAgreement) {
        this.surchargeAgreement = surchargeAgreement;
    }

    public BigDecimal getSurchargeAmount() {
        return surchargeAmount;
    }

    public void setSurchargeAmount(BigDecimal surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public Date getSurchargeContractDate() {
        return surchargeContractDate;
    }

    public void setSurchargeContractDate(Date surchargeContractDate) {
        this.surchargeContractDate = surchargeContractDate;
    }

    public String getSurchargeCurrency() {
        return surchargeCurrency;
    }

    public void setSurchargeCurrency(String surchargeCurrency) {
        this.surchargeCurrency = surchargeCurrency;
    }

    public Date getSurchargeRefundDecisionDate() {
        return surchargeRefundDecisionDate;
    }

    public void setSurchargeRefundDecisionDate(Date surchargeRefundDecisionDate) {
        this.surchargeRefundDecisionDate = surchargeRefundDecisionDate;
    }
}
