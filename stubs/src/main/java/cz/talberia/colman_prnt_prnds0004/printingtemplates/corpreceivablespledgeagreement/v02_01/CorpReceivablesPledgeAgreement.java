package cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpReceivablesPledgeAgreement", propOrder = {"accountPledge", "agreementNumber", "agreementType", "bankAddress", "bbAmount", "bbCurrency", "bbPledgeValue", "bbProductType", "bbRealEstatePercent", "bbSuppliesCurrency", "bbSuppliesMaxValue", "bbSuppliesPercent", "bbSuppliesPledgeType", "clients", "coDebtors", "collateralProviders", "loans", "maxMaturityPeriod", "minMaturityPeriod", "nominalCurrency", "nominalValue", "openPledge", "penalty", "proposalDay", "receivablesPledged", "signatures", "subdebtors", "term"})
public class CorpReceivablesPledgeAgreement {

    @XmlElement(name = "accountPledge")
    protected Boolean accountPledge;
    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "agreementType")
    protected String agreementType;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "bbAmount")
    protected BigDecimal bbAmount;
    @XmlElement(name = "bbCurrency")
    protected String bbCurrency;
    @XmlElement(name = "bbPledgeValue")
    protected BigDecimal bbPledgeValue;
    @XmlElement(name = "bbProductType")
    protected String bbProductType;
    @XmlElement(name = "bbRealEstatePercent")
    protected BigDecimal bbRealEstatePercent;
    @XmlElement(name = "bbSuppliesCurrency")
    protected String bbSuppliesCurrency;
    @XmlElement(name = "bbSuppliesMaxValue")
    protected BigDecimal bbSuppliesMaxValue;
    @XmlElement(name = "bbSuppliesPercent")
    protected BigDecimal bbSuppliesPercent;
    @XmlElement(name = "bbSuppliesPledgeType")
    protected String bbSuppliesPledgeType;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollatteralProviders collateralProviders;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "maxMaturityPeriod")
    protected Integer maxMaturityPeriod;
    @XmlElement(name = "minMaturityPeriod")
    protected Integer minMaturityPeriod;
    @XmlElement(name = "nominalCurrency")
    protected String nominalCurrency;
    @XmlElement(name = "nominalValue")
    protected BigDecimal nominalValue;
    @XmlElement(name = "openPledge")
    protected Boolean openPledge;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "proposalDay")
    protected String proposalDay;
    @XmlElement(name = "receivablesPledged")
    protected String receivablesPledged;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subdebtors")
    protected ReceivablesSubdebtors subdebtors;
    @XmlElement(name = "term")
    protected String term;

    public Boolean isAccountPledge() {
        return accountPledge;
    }

    public void setAccountPledge(Boolean value) {
        this.accountPledge = value;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public String getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(String value) {
        this.agreementType = value;
    }

    public BankAddress getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(BankAddress value) {
        this.bankAddress = value;
    }

    public BigDecimal getBbAmount() {
        return bbAmount;
    }

    public void setBbAmount(BigDecimal value) {
        this.bbAmount = value;
    }

    public String getBbCurrency() {
        return bbCurrency;
    }

    public void setBbCurrency(String value) {
        this.bbCurrency = value;
    }

    public BigDecimal getBbPledgeValue() {
        return bbPledgeValue;
    }

    public void setBbPledgeValue(BigDecimal value) {
        this.bbPledgeValue = value;
    }

    public String getBbProductType() {
        return bbProductType;
    }

    public void setBbProductType(String value) {
        this.bbProductType = value;
    }

    public BigDecimal getBbRealEstatePercent() {
        return bbRealEstatePercent;
    }

    public void setBbRealEstatePercent(BigDecimal value) {
        this.bbRealEstatePercent = value;
    }

    public String getBbSuppliesCurrency() {
        return bbSuppliesCurrency;
    }

    public void setBbSuppliesCurrency(String value) {
        this.bbSuppliesCurrency = value;
    }

    public BigDecimal getBbSuppliesMaxValue() {
        return bbSuppliesMaxValue;
    }

    public void setBbSuppliesMaxValue(BigDecimal value) {
        this.bbSuppliesMaxValue = value;
    }

    public BigDecimal getBbSuppliesPercent() {
        return bbSuppliesPercent;
    }

    public void setBbSuppliesPercent(BigDecimal value) {
        this.bbSuppliesPercent = value;
    }

    public String getBbSuppliesPledgeType() {
        return bbSuppliesPledgeType;
    }

    public void setBbSuppliesPledgeType(String value) {
        this.bbSuppliesPledgeType = value;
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

    public CollatteralProviders getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(CollatteralProviders value) {
        this.collateralProviders = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public Integer getMaxMaturityPeriod() {
        return maxMaturityPeriod;
    }

    public void setMaxMaturityPeriod(Integer value) {
        this.maxMaturityPeriod = value;
    }

    public Integer getMinMaturityPeriod() {
        return minMaturityPeriod;
    }

    public void setMinMaturityPeriod(Integer value) {
        this.minMaturityPeriod = value;
    }

    public String getNominalCurrency() {
        return nominalCurrency;
    }

    public void setNominalCurrency(String value) {
        this.nominalCurrency = value;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal value) {
        this.nominalValue = value;
    }

    public Boolean isOpenPledge() {
        return openPledge;
    }

    public void setOpenPledge(Boolean value) {
        this.openPledge = value;
    }

    public PenaltyDefinition getPenalty() {
        return penalty;
    }

    public void setPenalty(PenaltyDefinition value) {
        this.penalty = value;
    }

    public String getProposalDay() {
        return proposalDay;
    }

    public void setProposalDay(String value) {
        this.proposalDay = value;
    }

    public String getReceivablesPledged() {
        return receivablesPledged;
    }

    public void setReceivablesPledged(String value) {
        this.receivablesPledged = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }

    public ReceivablesSubdebtors getSubdebtors() {
        return subdebtors;
    }

    public void setSubdebtors(ReceivablesSubdebtors value) {
        this.subdebtors = value;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String value) {
        this.term = value;
    }
}
