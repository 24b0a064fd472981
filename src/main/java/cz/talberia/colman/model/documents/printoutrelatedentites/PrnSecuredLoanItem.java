/*
 * Holds one secured loan as printed on a document: amount, currency, contract number, co-debtors,
 * three timestamps and a client value. Each item is a row of CMS_PRN_SECURED_LOAN_ITEM tied to a
 * PrnSecuredLoansContainer through setContainer, and every other value is read-only here.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SECURED_LOAN_ITEM")
public class PrnSecuredLoanItem extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Amount and currency are separate columns, with no check that a non-null amount has a
     * currency.
     */
    @Column(name = "AMOUNT")
    private BigDecimal amount;

    /**
     * Stored as a BigDecimal, not as a link to a partner entity.
     */
    @Column(name = "CLIENT")
    private BigDecimal client;

    @Column(name = "CO_DEBTORS")
    private String coDebtors;

    /**
     * Owning, lazily loaded many-to-one. Calling setContainer is what stores which container the
     * item belongs to.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTAINER_ID")
    private PrnSecuredLoansContainer container;

    @Column(name = "CONTRACT_NUMBER")
    private String contractNumber;

    @Column(name = "CURRENCY")
    private String currency;

    /**
     * All three dates use TIMESTAMP, so each keeps its time of day. Nothing here orders signature,
     * agreement and maturity dates against one another.
     */
    @Column(name = "LOAN_AGREEMENT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date loanAgreementDate;

    @Column(name = "LOAN_TYPE")
    private String loanType;

    @Column(name = "MATURITY_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date maturityDate;

    /**
     * Text read as stored; null when the column is NULL.
     */
    @Column(name = "MPL_PRODUCT")
    private String mplProduct;

    @Column(name = "SIGNATURE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date signatureDate;

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getClient() {
        return client;
    }

    public String getCoDebtors() {
        return coDebtors;
    }

    public void setContainer(PrnSecuredLoansContainer container) {
        this.container = container;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getLoanAgreementDate() {
        return loanAgreementDate;
    }

    public String getLoanType() {
        return loanType;
    }

    public Date getMaturityDate() {
        return maturityDate;
    }

    public String getMplProduct() {
        return mplProduct;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }
}
