package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.Partner;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_SECURED_LOAN_ITEM")
public class PrnSecuredLoanItem extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "AMOUNT")
    private BigDecimal amount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT_ID")
    private Partner client;

    @Column(name = "CO_DEBTORS")
    private String coDebtors;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTAINER_ID")
    private PrnSecuredLoansContainer container;

    @Column(name = "CONTRACT_NUMBER")
    private String contractNumber;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "DELETED")
    private Boolean deleted;

    @Column(name = "LOAN_AGREEMENT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date loanAgreementDate;

    @Column(name = "LOAN_TYPE")
    private String loanType;

    @Column(name = "MATURITY_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date maturityDate;

    @Column(name = "MPL_PRODUCT")
    private String mplProduct;

    @Column(name = "SIGNATURE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date signatureDate;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Partner getClient() {
        return client;
    }

    public void setClient(Partner client) {
        this.client = client;
    }

    public String getCoDebtors() {
        return coDebtors;
    }

    public void setCoDebtors(String coDebtors) {
        this.coDebtors = coDebtors;
    }

    public PrnSecuredLoansContainer getContainer() {
        return container;
    }

    public void setContainer(PrnSecuredLoansContainer container) {
        this.container = container;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Date getLoanAgreementDate() {
        return loanAgreementDate;
    }

    public void setLoanAgreementDate(Date loanAgreementDate) {
        this.loanAgreementDate = loanAgreementDate;
    }

    public String getLoanType() {
        return loanType;
    }

    public void setLoanType(String loanType) {
        this.loanType = loanType;
    }

    public Date getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(Date maturityDate) {
        this.maturityDate = maturityDate;
    }

    public String getMplProduct() {
        return mplProduct;
    }

    public void setMplProduct(String mplProduct) {
        this.mplProduct = mplProduct;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }
}
