package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Loan", propOrder = {"amount", "client", "coDebtors", "contractSignatureDate", "currency", "loanAgreementDate", "loanAgreementNumber", "loanType", "maturityDate", "mplProduct", "productCategory"})
public class Loan {

    @XmlElement(name = "amount")
    protected BigDecimal amount;
    @XmlElement(name = "client")
    protected Client client;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "contractSignatureDate")
    protected XMLGregorianCalendar contractSignatureDate;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "loanAgreementDate")
    protected XMLGregorianCalendar loanAgreementDate;
    @XmlElement(name = "loanAgreementNumber")
    protected String loanAgreementNumber;
    @XmlElement(name = "loanType")
    protected String loanType;
    @XmlElement(name = "maturityDate")
    protected XMLGregorianCalendar maturityDate;
    @XmlElement(name = "mplProduct")
    protected List<MultiPurposeLineProduct> mplProduct;
    @XmlElement(name = "productCategory")
    protected String productCategory;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal value) {
        this.amount = value;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client value) {
        this.client = value;
    }

    public CoDebtors getCoDebtors() {
        return coDebtors;
    }

    public void setCoDebtors(CoDebtors value) {
        this.coDebtors = value;
    }

    public XMLGregorianCalendar getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(XMLGregorianCalendar value) {
        this.contractSignatureDate = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public XMLGregorianCalendar getLoanAgreementDate() {
        return loanAgreementDate;
    }

    public void setLoanAgreementDate(XMLGregorianCalendar value) {
        this.loanAgreementDate = value;
    }

    public String getLoanAgreementNumber() {
        return loanAgreementNumber;
    }

    public void setLoanAgreementNumber(String value) {
        this.loanAgreementNumber = value;
    }

    public String getLoanType() {
        return loanType;
    }

    public void setLoanType(String value) {
        this.loanType = value;
    }

    public XMLGregorianCalendar getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(XMLGregorianCalendar value) {
        this.maturityDate = value;
    }

    public List<MultiPurposeLineProduct> getMplProduct() {
        if (mplProduct == null) {
            mplProduct = new ArrayList<>();
        }
        return this.mplProduct;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(String value) {
        this.productCategory = value;
    }
}
