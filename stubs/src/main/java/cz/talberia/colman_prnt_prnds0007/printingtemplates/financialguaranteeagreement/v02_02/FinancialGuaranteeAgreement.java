package cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FinancialGuaranteeAgreement", propOrder = {"additionalCostSpecification", "clients", "coDebtors", "collateralProviders", "currency", "limitFixedAmount", "loan", "projectEstimationSpecification", "signatures", "subjectToContractRegister"})
public class FinancialGuaranteeAgreement {

    @XmlElement(name = "additionalCostSpecification")
    protected AdditionalCostSpecification additionalCostSpecification;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "limitFixedAmount")
    protected BigDecimal limitFixedAmount;
    @XmlElement(name = "loan")
    protected Loan loan;
    @XmlElement(name = "projectEstimationSpecification")
    protected ProjectCosts projectEstimationSpecification;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;

    public AdditionalCostSpecification getAdditionalCostSpecification() {
        return additionalCostSpecification;
    }

    public void setAdditionalCostSpecification(AdditionalCostSpecification value) {
        this.additionalCostSpecification = value;
    }

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients value) {
        this.clients = value;
    }

    public CoDebtors getCoDebtors() {
        return coDebtors;
    }

    public void setCoDebtors(CoDebtors value) {
        this.coDebtors = value;
    }

    public CollateralProviders getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(CollateralProviders value) {
        this.collateralProviders = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getLimitFixedAmount() {
        return limitFixedAmount;
    }

    public void setLimitFixedAmount(BigDecimal value) {
        this.limitFixedAmount = value;
    }

    public Loan getLoan() {
        return loan;
    }

    public void setLoan(Loan value) {
        this.loan = value;
    }

    public ProjectCosts getProjectEstimationSpecification() {
        return projectEstimationSpecification;
    }

    public void setProjectEstimationSpecification(ProjectCosts value) {
        this.projectEstimationSpecification = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }
}
