/*
 * JPA entity holding the values for a subordination printout. It has a collateral link, a contract
 * name, a limit, receivables details, surcharge details and the set of subordinate contracts.
 * Limit, receivables and surcharge amounts are BigDecimal columns, each paired with a separate
 * currency string column, so an amount means something only with its currency. Every date column
 * is mapped as TIMESTAMP. The contracts set is the inverse of
 * PrnSubordinateContractsContainer.prnSubordinatedContainer. Apart from the collateral and that
 * set, values can only be read.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SUBORDINATE_DETAILS_CONTAINER")
public class PrnSubordinateDetailsContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Owning lazy many-to-one on COLLATERAL_ID, written through setCollateral.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @Column(name = "CONTRACT_NAME")
    private String contractName;

    /**
     * Limit amount, currency and date are three independent nullable columns; nothing here checks
     * that they are set together.
     */
    @Column(name = "LIMIT_AMOUNT")
    private BigDecimal limitAmount;

    @Column(name = "LIMIT_CURRENCY")
    private String limitCurrency;

    @Column(name = "LIMIT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date limitDate;

    /**
     * Inverse side; each child needs setPrnSubordinatedContainer(this) for its link to be saved.
     */
    @OneToMany(mappedBy = "prnSubordinatedContainer")
    private Set<PrnSubordinateContractsContainer> prnSubordinateContractsContainers = new HashSet<>();

    /**
     * Receivables amount, currency, origin date and type are separate nullable columns, like the
     * limit group.
     */
    @Column(name = "RECEIVABLES_AMOUNT")
    private BigDecimal receivablesAmount;

    @Column(name = "RECEIVABLES_CURRENCY")
    private String receivablesCurrency;

    @Column(name = "RECEIVABLES_ORIGIN_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date receivablesOriginDate;

    @Column(name = "RECEIVABLES_TYPE")
    private String receivablesType;

    /**
     * Held as TIMESTAMP, like the other dates in this class.
     */
    @Column(name = "SIGNATURE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date signatureDate;

    /**
     * A String column, not a Boolean flag; its content is not interpreted here.
     */
    @Column(name = "SURCHARGE_AGREEMENT")
    private String surchargeAgreement;

    /**
     * Amount of the surcharge, paired with surchargeCurrency below in the same way as the limit
     * and receivables pairs.
     */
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

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public String getContractName() {
        return contractName;
    }

    public BigDecimal getLimitAmount() {
        return limitAmount;
    }

    public String getLimitCurrency() {
        return limitCurrency;
    }

    public Date getLimitDate() {
        return limitDate;
    }

    public Set<PrnSubordinateContractsContainer> getPrnSubordinateContractsContainers() {
        return prnSubordinateContractsContainers;
    }

    public void setPrnSubordinateContractsContainers(Set<PrnSubordinateContractsContainer> prnSubordinateContractsContainers) {
        // Replaces the set reference only; the back-references of the children are not touched.
        this.prnSubordinateContractsContainers = prnSubordinateContractsContainers;
    }

    public BigDecimal getReceivablesAmount() {
        return receivablesAmount;
    }

    public String getReceivablesCurrency() {
        return receivablesCurrency;
    }

    public Date getReceivablesOriginDate() {
        return receivablesOriginDate;
    }

    public String getReceivablesType() {
        return receivablesType;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public String getSurchargeAgreement() {
        return surchargeAgreement;
    }

    public BigDecimal getSurchargeAmount() {
        return surchargeAmount;
    }

    public Date getSurchargeContractDate() {
        return surchargeContractDate;
    }

    public String getSurchargeCurrency() {
        return surchargeCurrency;
    }

    public Date getSurchargeRefundDecisionDate() {
        return surchargeRefundDecisionDate;
    }
}
