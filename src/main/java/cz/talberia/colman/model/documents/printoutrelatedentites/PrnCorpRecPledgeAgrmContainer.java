package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_CORP_REC_PLEDGE_AGRM_CONTAINER")
public class PrnCorpRecPledgeAgrmContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACCOUNT_PLEDGE")
    private Boolean accountPledge;

    @Column(name = "AGREEMENT_TYPE")
    private String agreementType;

    @Column(name = "BB_AMOUNT")
    private BigDecimal bbAmount;

    @Column(name = "BB_AMOUNT_SET")
    private Boolean bbAmountSet;

    @Column(name = "BB_CURRENCY")
    private String bbCurrency;

    @Column(name = "BB_PLEDGE_VALUE")
    private BigDecimal bbPledgeValue;

    @Column(name = "BB_PRODUCT_TYPE")
    private String bbProductType;

    @Column(name = "BB_REAL_ESTATE_PERCENT")
    private BigDecimal bbRealEstatePercent;

    @Column(name = "BB_REAL_ESTATE_SET")
    private Boolean bbRealEstateSet;

    @Column(name = "BB_SUPPLIES_CURRENCY")
    private String bbSuppliesCurrency;

    @Column(name = "BB_SUPPLIES_MAX_SET")
    private Boolean bbSuppliesMaxSet;

    @Column(name = "BB_SUPPLIES_MAX_VALUE")
    private BigDecimal bbSuppliesMaxValue;

    @Column(name = "BB_SUPPLIES_PERCENT")
    private BigDecimal bbSuppliesPercent;

    @Column(name = "BB_SUPPLIES_PLEDGE_TYPE")
    private String bbSuppliesPledgeType;

    @Column(name = "BB_SUPPLIES_SET")
    private Boolean bbSuppliesSet;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @Column(name = "IN_WRITTING")
    private String inWritting;

    @Column(name = "MAX_MATURITY_PERIOD")
    private Integer maxMaturityPeriod;

    @Column(name = "MIN_MATURITY_PERIOD")
    private Integer minMaturityPeriod;

    @Column(name = "NOMINAL_CURRENCY")
    private String nominalCurrency;

    @Column(name = "NOMINAL_VALUE")
    private BigDecimal nominalValue;

    @Column(name = "NUMBER_OF_TRADE_AGREEMENTS")
    private Integer numberOfTradeAgreements;

    @Column(name = "OPEN_PLEDGE")
    private Boolean openPledge;

    @Column(name = "PLEDGE_RANK")
    private String pledgeRank;

    @Column(name = "PROPOSAL_DAY")
    private String proposalDay;

    @Column(name = "RECEIVABLES_PLEDGED")
    private String receivablesPledged;

    @Column(name = "SUBDEBTOR_FOREIGNER")
    private String subdebtorForeigner;

    @ManyToMany
    @JoinTable(name = "CMS_PRN_CORP_REC_PLEDGE_AGRM_C_SUBDEBTORS")
    private Set<RecievableSubdebtor> subdebtors = new HashSet<>();

    @Column(name = "TERM")
    private String term;

    public Boolean getAccountPledge() {
        return accountPledge;
    }

    public void setAccountPledge(Boolean accountPledge) {
        this.accountPledge = accountPledge;
    }

    public String getAgreementType() {
        return agreementType;
    }

    public void setAgreementType(String agreementType) {
        this.agreementType = agreementType;
    }

    public BigDecimal getBbAmount() {
        return bbAmount;
    }

    public void setBbAmount(BigDecimal bbAmount) {
        this.bbAmount = bbAmount;
    }

    public Boolean getBbAmountSet() {
        return bbAmountSet;
    }

    public void setBbAmountSet(Boolean bbAmountSet) {
        this.bbAmountSet = bbAmountSet;
    }

    public String getBbCurrency() {
        return bbCurrency;
    }

    public void setBbCurrency(String bbCurrency) {
        this.bbCurrency = bbCurrency;
    }

    public BigDecimal getBbPledgeValue() {
        return bbPledgeValue;
    }

    public void setBbPledgeValue(BigDecimal bbPledgeValue) {
        this.bbPledgeValue = bbPledgeValue;
    }

    public String getBbProductType() {
        return bbProductType;
    }

    public void setBbProductType(String bbProductType) {
        this.bbProductType = bbProductType;
    }

    public BigDecimal getBbRealEstatePercent() {
        return bbRealEstatePercent;
    }

    public void setBbRealEstatePercent(BigDecimal bbRealEstatePercent) {
        this.bbRealEstatePercent = bbRealEstatePercent;
    }

    public Boolean getBbRealEstateSet() {
        return bbRealEstateSet;
    }

    public void setBbRealEstateSet(Boolean bbRealEstateSet) {
        this.bbRealEstateSet = bbRealEstateSet;
    }

    public String getBbSuppliesCurrency() {
        return bbSuppliesCurrency;
    }

    public void setBbSuppliesCurrency(String bbSuppliesCurrency) {
        this.bbSuppliesCurrency = bbSuppliesCurrency;
    }

    public Boolean getBbSuppliesMaxSet() {
        return bbSuppliesMaxSet;
    }

    public void setBbSuppliesMaxSet(Boolean bbSuppliesMaxSet) {
        this.bbSuppliesMaxSet = bbSuppliesMaxSet;
    }

    public BigDecimal getBbSuppliesMaxValue() {
        return bbSuppliesMaxValue;
    }

    public void setBbSuppliesMaxValue(BigDecimal bbSuppliesMaxValue) {
        this.bbSuppliesMaxValue = bbSuppliesMaxValue;
    }

    public BigDecimal getBbSuppliesPercent() {
        return bbSuppliesPercent;
    }

    public void setBbSuppliesPercent(BigDecimal bbSuppliesPercent) {
        this.bbSuppliesPercent = bbSuppliesPercent;
    }

    public String getBbSuppliesPledgeType() {
        return bbSuppliesPledgeType;
    }

    public void setBbSuppliesPledgeType(String bbSuppliesPledgeType) {
        this.bbSuppliesPledgeType = bbSuppliesPledgeType;
    }

    public Boolean getBbSuppliesSet() {
        return bbSuppliesSet;
    }

    public void setBbSuppliesSet(Boolean bbSuppliesSet) {
        this.bbSuppliesSet = bbSuppliesSet;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public String getInWritting() {
        return inWritting;
    }

    public void setInWritting(String inWritting) {
        this.inWritting = inWritting;
    }

    public Integer getMaxMaturityPeriod() {
        return maxMaturityPeriod;
    }

    public void setMaxMaturityPeriod(Integer maxMaturityPeriod) {
        this.maxMaturityPeriod = maxMaturityPeriod;
    }

    public Integer getMinMaturityPeriod() {
        return minMaturityPeriod;
    }

    public void setMinMaturityPeriod(Integer minMaturityPeriod) {
        this.minMaturityPeriod = minMaturityPeriod;
    }

    public String getNominalCurrency() {
        return nominalCurrency;
    }

    public void setNominalCurrency(String nominalCurrency) {
        this.nominalCurrency = nominalCurrency;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal nominalValue) {
        this.nominalValue = nominalValue;
    }

    public Integer getNumberOfTradeAgreements() {
        return numberOfTradeAgreements;
    }

    public void setNumberOfTradeAgreements(Integer numberOfTradeAgreements) {
        this.numberOfTradeAgreements = numberOfTradeAgreements;
    }

    public Boolean getOpenPledge() {
        return openPledge;
    }

    public void setOpenPledge(Boolean openPledge) {
        this.openPledge = openPledge;
    }

    public String getPledgeRank() {
        return pledgeRank;
    }

    public void setPledgeRank(String pledgeRank) {
        this.pledgeRank = pledgeRank;
    }

    public String getProposalDay() {
        return proposalDay;
    }

    public void setProposalDay(String proposalDay) {
        this.proposalDay = proposalDay;
    }

    public String getReceivablesPledged() {
        return receivablesPledged;
    }

    public void setReceivablesPledged(String receivablesPledged) {
        this.receivablesPledged = receivablesPledged;
    }

    public String getSubdebtorForeigner() {
        return subdebtorForeigner;
    }

    public void setSubdebtorForeigner(String subdebtorForeigner) {
        this.subdebtorForeigner = subdebtorForeigner;
    }

    public Set<RecievableSubdebtor> getSubdebtors() {
        return subdebtors;
    }

    public void setSubdebtors(Set<RecievableSubdebtor> subdebtors) {
        this.subdebtors = subdebtors;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
