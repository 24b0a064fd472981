package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.Reduction;
import cz.talberia.colman.model.workout.RealizationRevenue;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.Hibernate;

@Entity
@Table(name = "CMS_COLLATERAL_ASSET")
@Inheritance(strategy = InheritanceType.JOINED)
public class CollateralAsset extends cz.talberia.colman.model.CSDynamicBaseEntity implements cz.talberia.colman.model.modeling.AttachableToModel<cz.talberia.colman.model.modeling.AssetChangeItem>, cz.talberia.colman.model.CollateralAssetHistoryItem, cz.talberia.colman.model.VisibleEntityIdOwner {

    private static final long serialVersionUID = 1L;

    public enum AssetStateInModelingsEnum {
        EXISTING("existing"), NEW_PROPOSAL("new_proposal"), NEW_FOR_APPROVAL("new_for_approval"), NEW_APPROVED("new_approved"), CHANGE_PROPOSAL("change_proposal"), CHANGE_FOR_APPROVAL("change_for_approval"), CHANGE_APPROVED("change_approved"), RELEASE_PROPOSAL("release_proposal"), RELEASE_FOR_APPROVAL("release_for_approval"), RELEASE_APPROVED("release_approved");

        private final String text;

        AssetStateInModelingsEnum(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private BigDecimal actualHaircut;

    @ManyToOne(fetch = FetchType.LAZY)
    private AssetAllocationResult actualResult;

    @ManyToOne(fetch = FetchType.LAZY)
    private Evaluation actualValuation;

    @ManyToOne(fetch = FetchType.LAZY)
    private AllocationCluster allocationCluster;

    private String approvalState;

    @Transient
    private Set<Object> assetHistoryRecords = new HashSet<>();

    private String assetId;

    @OneToMany(mappedBy = "asset")
    private Set<CollateralAssetItem> assetItems = new HashSet<>();

    private String assetName;

    private String bankCode;

    private BigDecimal baseValue;

    private BigDecimal baseValueBCCY;

    private boolean breachOfRotation;

    private String calculatedMonitoringFrequency;

    private String calculatedRevaluationFrequency;

    private String ceilingType;

    @OneToMany(mappedBy = "parentCollateralAsset")
    private Set<CollateralAsset> collateralAsset = new HashSet<>();

    @ManyToMany
    private Set<AssetChangeItem> collateralAssetChangeItem = new HashSet<>();

    private String collateralDescriptorId;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralSubtypeSettings collateralTypeSettings;

    @OneToMany(mappedBy = "collateralAsset")
    private Set<Collateral> collaterals = new HashSet<>();

    private Long creTime;

    private String currency;

    private Long currentIssuerId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date currentIssuerRatingDate;

    @ManyToOne(fetch = FetchType.LAZY)
    private ModelingEntity currentModeling;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfExpectedMonitoring;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfExpectedRevaluation;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfLastEvaluation;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfLastMonitoring;

    private String descWithMainDebtor;

    private String description;

    @ManyToMany
    private Set<Document> documents = new HashSet<>();

    private Boolean elgbBorrowerAnalysis;

    private boolean elgbConcentration;

    private Boolean elgbCountriesOnly;

    private boolean elgbDiversification;

    private Boolean elgbMonitoredByFactoringCS;

    private boolean flagOverrideMaxHaircut;

    private boolean floatingAsset;

    private BigDecimal givenHaircut;

    private boolean hasActivatedOrPreactivatedCollateral;

    @ManyToMany
    private Set<CollateralAssetHistory> history = new HashSet<>();

    private BigDecimal initialBaseValue;

    private BigDecimal initialBaseValueBCCY;

    private String initialBaseValueCurrency;

    @Temporal(TemporalType.TIMESTAMP)
    private Date initialValuationDate;

    private BigDecimal initialValuationRate;

    @Enumerated(EnumType.STRING)
    private Insurance.CoverageTypes insuranceCoverageType;

    private Boolean insuranceNeeded;

    @ManyToMany
    private Set<Insurance> insurances = new HashSet<>();

    private String issuerBeforeModification;

    private BigDecimal limitFixedAmount;

    private BigDecimal limitFixedAmountBCCY;

    private BigDecimal limitPercentage;

    @ManyToMany
    private Set<LoanAssetAllocationResult> loanAssetAllResults = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date minDefaultDate;

    @ManyToMany
    private Set<ModelingAssetRelation> modelingAssetRelations = new HashSet<>();

    private BigDecimal modelingBaseValue;

    private String monitoringFrequency;

    @ManyToOne(fetch = FetchType.LAZY)
    private AssetChangeItem newlyCreatedAssetChangeItem;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralChangeItem newlyCreatedCollateralChangeItem;

    private boolean nextRotation;

    private boolean ownerStatement;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAsset parentCollateralAsset;

    private boolean reactivation;

    private BigDecimal realizableValue;

    private BigDecimal realizableValueBCCY;

    @OneToMany(mappedBy = "asset")
    private Set<RealizationRevenue> realizations = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date realizedDate;

    private String realizedStatus;

    @Temporal(TemporalType.TIMESTAMP)
    private Date realizedStatusChange;

    private BigDecimal reducedBaseValue;

    private BigDecimal reductionPercentage;

    @OneToMany(mappedBy = "collateralAsset")
    private Set<Reduction> reductions = new HashSet<>();

    private String revaluationFrequency;

    @ManyToOne(fetch = FetchType.LAZY)
    private BasicLoan selectedLoan;

    private String sourceAssetIdInRequest;

    private String sourceID;

    private String sourceSystemID;

    @OneToMany(mappedBy = "collateralAsset")
    private Set<ThirdPartyPledge> thirdPartyPledges = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date userSetDateOfExpRev;

    @Temporal(TemporalType.TIMESTAMP)
    private Date userSetDateOfMonitoring;

    private String userSetMonitoringPeriod;

    private String userSetRevPeriod;

    private boolean validInsurance;

    private boolean validMonitoring;

    private boolean validValuation;

    @Transient
    private Set<Object> valuationHistoryRecords = new HashSet<>();

    @OneToMany(mappedBy = "collateralAssetToAct")
    private List<Evaluation> valuations = new ArrayList<>();

    public BigDecimal getActualHaircut() {
        return actualHaircut;
    }

    public void setActualHaircut(BigDecimal actualHaircut) {
        this.actualHaircut = actualHaircut;
    }

    public AssetAllocationResult getActualResult() {
        return actualResult;
    }

    public void setActualResult(AssetAllocationResult actualResult) {
        this.actualResult = actualResult;
    }

    public Evaluation getActualValuation() {
        return actualValuation;
    }

    public void setActualValuation(Evaluation actualValuation) {
        this.actualValuation = actualValuation;
    }

    public AllocationCluster getAllocationCluster() {
        return allocationCluster;
    }

    public void setAllocationCluster(AllocationCluster allocationCluster) {
        this.allocationCluster = allocationCluster;
    }

    public String getApprovalState() {
        return approvalState;
    }

    public void setApprovalState(String approvalState) {
        this.approvalState = approvalState;
    }

    public Set<Object> getAssetHistoryRecords() {
        return assetHistoryRecords;
    }

    public void setAssetHistoryRecords(Set<Object> assetHistoryRecords) {
        this.assetHistoryRecords = assetHistoryRecords;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public Set<CollateralAssetItem> getAssetItems() {
        return assetItems;
    }

    public void setAssetItems(Set<CollateralAssetItem> assetItems) {
        this.assetItems = assetItems;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getBaseValueBCCY() {
        return baseValueBCCY;
    }

    public void setBaseValueBCCY(BigDecimal baseValueBCCY) {
        this.baseValueBCCY = baseValueBCCY;
    }

    public boolean getBreachOfRotation() {
        return breachOfRotation;
    }

    public void setBreachOfRotation(boolean breachOfRotation) {
        this.breachOfRotation = breachOfRotation;
    }

    public String getCalculatedMonitoringFrequency() {
        return calculatedMonitoringFrequency;
    }

    public void setCalculatedMonitoringFrequency(String calculatedMonitoringFrequency) {
        this.calculatedMonitoringFrequency = calculatedMonitoringFrequency;
    }

    public String getCalculatedRevaluationFrequency() {
        return calculatedRevaluationFrequency;
    }

    public void setCalculatedRevaluationFrequency(String calculatedRevaluationFrequency) {
        this.calculatedRevaluationFrequency = calculatedRevaluationFrequency;
    }

    public String getCeilingType() {
        return ceilingType;
    }

    public void setCeilingType(String ceilingType) {
        this.ceilingType = ceilingType;
    }

    public Set<CollateralAsset> getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(Set<CollateralAsset> collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public Set<AssetChangeItem> getCollateralAssetChangeItem() {
        return collateralAssetChangeItem;
    }

    public void setCollateralAssetChangeItem(Set<AssetChangeItem> collateralAssetChangeItem) {
        this.collateralAssetChangeItem = collateralAssetChangeItem;
    }

    public String getCollateralDescriptorId() {
        return collateralDescriptorId;
    }

    public void setCollateralDescriptorId(String collateralDescriptorId) {
        this.collateralDescriptorId = collateralDescriptorId;
    }

    public CollateralSubtypeSettings getCollateralTypeSettings() {
        return collateralTypeSettings;
    }

    public void setCollateralTypeSettings(CollateralSubtypeSettings collateralTypeSettings) {
        this.collateralTypeSettings = collateralTypeSettings;
    }

    public Set<Collateral> getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(Set<Collateral> collaterals) {
        this.collaterals = collaterals;
    }

    public Long getCreTime() {
        return creTime;
    }

    public void setCreTime(Long creTime) {
        this.creTime = creTime;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getCurrentIssuerId() {
        return currentIssuerId;
    }

    public void setCurrentIssuerId(Long currentIssuerId) {
        this.currentIssuerId = currentIssuerId;
    }

    public Date getCurrentIssuerRatingDate() {
        return currentIssuerRatingDate;
    }

    public void setCurrentIssuerRatingDate(Date currentIssuerRatingDate) {
        this.currentIssuerRatingDate = currentIssuerRatingDate;
    }

    public ModelingEntity getCurrentModeling() {
        return currentModeling;
    }

    public void setCurrentModeling(ModelingEntity currentModeling) {
        this.currentModeling = currentModeling;
    }

    public Date getDateOfExpectedMonitoring() {
        return dateOfExpectedMonitoring;
    }

    public void setDateOfExpectedMonitoring(Date dateOfExpectedMonitoring) {
        this.dateOfExpectedMonitoring = dateOfExpectedMonitoring;
    }

    public Date getDateOfExpectedRevaluation() {
        return dateOfExpectedRevaluation;
    }

    public void setDateOfExpectedRevaluation(Date dateOfExpectedRevaluation) {
        this.dateOfExpectedRevaluation = dateOfExpectedRevaluation;
    }

    public Date getDateOfLastEvaluation() {
        return dateOfLastEvaluation;
    }

    public void setDateOfLastEvaluation(Date dateOfLastEvaluation) {
        this.dateOfLastEvaluation = dateOfLastEvaluation;
    }

    public Date getDateOfLastMonitoring() {
        return dateOfLastMonitoring;
    }

    public void setDateOfLastMonitoring(Date dateOfLastMonitoring) {
        this.dateOfLastMonitoring = dateOfLastMonitoring;
    }

    public String getDescWithMainDebtor() {
        return descWithMainDebtor;
    }

    public void setDescWithMainDebtor(String descWithMainDebtor) {
        this.descWithMainDebtor = descWithMainDebtor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(Set<Document> documents) {
        this.documents = documents;
    }

    public Boolean getElgbBorrowerAnalysis() {
        return elgbBorrowerAnalysis;
    }

    public void setElgbBorrowerAnalysis(Boolean elgbBorrowerAnalysis) {
        this.elgbBorrowerAnalysis = elgbBorrowerAnalysis;
    }

    public boolean getElgbConcentration() {
        return elgbConcentration;
    }

    public void setElgbConcentration(boolean elgbConcentration) {
        this.elgbConcentration = elgbConcentration;
    }

    public Boolean getElgbCountriesOnly() {
        return elgbCountriesOnly;
    }

    public void setElgbCountriesOnly(Boolean elgbCountriesOnly) {
        this.elgbCountriesOnly = elgbCountriesOnly;
    }

    public boolean getElgbDiversification() {
        return elgbDiversification;
    }

    public void setElgbDiversification(boolean elgbDiversification) {
        this.elgbDiversification = elgbDiversification;
    }

    public Boolean getElgbMonitoredByFactoringCS() {
        return elgbMonitoredByFactoringCS;
    }

    public void setElgbMonitoredByFactoringCS(Boolean elgbMonitoredByFactoringCS) {
        this.elgbMonitoredByFactoringCS = elgbMonitoredByFactoringCS;
    }

    public boolean getFlagOverrideMaxHaircut() {
        return flagOverrideMaxHaircut;
    }

    public void setFlagOverrideMaxHaircut(boolean flagOverrideMaxHaircut) {
        this.flagOverrideMaxHaircut = flagOverrideMaxHaircut;
    }

    public boolean isFloatingAsset() {
        return floatingAsset;
    }

    public void setFloatingAsset(boolean floatingAsset) {
        this.floatingAsset = floatingAsset;
    }

    public BigDecimal getGivenHaircut() {
        return givenHaircut;
    }

    public void setGivenHaircut(BigDecimal givenHaircut) {
        this.givenHaircut = givenHaircut;
    }

    public boolean getHasActivatedOrPreactivatedCollateral() {
        return hasActivatedOrPreactivatedCollateral;
    }

    public void setHasActivatedOrPreactivatedCollateral(boolean hasActivatedOrPreactivatedCollateral) {
        this.hasActivatedOrPreactivatedCollateral = hasActivatedOrPreactivatedCollateral;
    }

    public Set<CollateralAssetHistory> getHistory() {
        return history;
    }

    public void setHistory(Set<CollateralAssetHistory> history) {
        this.history = history;
    }

    public BigDecimal getInitialBaseValue() {
        return initialBaseValue;
    }

    public void setInitialBaseValue(BigDecimal initialBaseValue) {
        this.initialBaseValue = initialBaseValue;
    }

    public BigDecimal getInitialBaseValueBCCY() {
        return initialBaseValueBCCY;
    }

    public void setInitialBaseValueBCCY(BigDecimal initialBaseValueBCCY) {
        this.initialBaseValueBCCY = initialBaseValueBCCY;
    }

    public String getInitialBaseValueCurrency() {
        return initialBaseValueCurrency;
    }

    public void setInitialBaseValueCurrency(String initialBaseValueCurrency) {
        this.initialBaseValueCurrency = initialBaseValueCurrency;
    }

    public Date getInitialValuationDate() {
        return initialValuationDate;
    }

    public void setInitialValuationDate(Date initialValuationDate) {
        this.initialValuationDate = initialValuationDate;
    }

    public BigDecimal getInitialValuationRate() {
        return initialValuationRate;
    }

    public void setInitialValuationRate(BigDecimal initialValuationRate) {
        this.initialValuationRate = initialValuationRate;
    }

    public Insurance.CoverageTypes getInsuranceCoverageType() {
        return insuranceCoverageType;
    }

    public void setInsuranceCoverageType(Insurance.CoverageTypes insuranceCoverageType) {
        this.insuranceCoverageType = insuranceCoverageType;
    }

    public Boolean getInsuranceNeeded() {
        return insuranceNeeded;
    }

    public void setInsuranceNeeded(Boolean insuranceNeeded) {
        this.insuranceNeeded = insuranceNeeded;
    }

    public Set<Insurance> getInsurances() {
        return insurances;
    }

    public void setInsurances(Set<Insurance> insurances) {
        this.insurances = insurances;
    }

    public String getIssuerBeforeModification() {
        return issuerBeforeModification;
    }

    public void setIssuerBeforeModification(String issuerBeforeModification) {
        this.issuerBeforeModification = issuerBeforeModification;
    }

    public BigDecimal getLimitFixedAmount() {
        return limitFixedAmount;
    }

    public void setLimitFixedAmount(BigDecimal limitFixedAmount) {
        this.limitFixedAmount = limitFixedAmount;
    }

    public BigDecimal getLimitFixedAmountBCCY() {
        return limitFixedAmountBCCY;
    }

    public void setLimitFixedAmountBCCY(BigDecimal limitFixedAmountBCCY) {
        this.limitFixedAmountBCCY = limitFixedAmountBCCY;
    }

    public BigDecimal getLimitPercentage() {
        return limitPercentage;
    }

    public void setLimitPercentage(BigDecimal limitPercentage) {
        this.limitPercentage = limitPercentage;
    }

    public Set<LoanAssetAllocationResult> getLoanAssetAllResults() {
        return loanAssetAllResults;
    }

    public void setLoanAssetAllResults(Set<LoanAssetAllocationResult> loanAssetAllResults) {
        this.loanAssetAllResults = loanAssetAllResults;
    }

    public Date getMinDefaultDate() {
        return minDefaultDate;
    }

    public void setMinDefaultDate(Date minDefaultDate) {
        this.minDefaultDate = minDefaultDate;
    }

    public Set<ModelingAssetRelation> getModelingAssetRelations() {
        return modelingAssetRelations;
    }

    public void setModelingAssetRelations(Set<ModelingAssetRelation> modelingAssetRelations) {
        this.modelingAssetRelations = modelingAssetRelations;
    }

    public BigDecimal getModelingBaseValue() {
        return modelingBaseValue;
    }

    public void setModelingBaseValue(BigDecimal modelingBaseValue) {
        this.modelingBaseValue = modelingBaseValue;
    }

    public String getMonitoringFrequency() {
        return monitoringFrequency;
    }

    public void setMonitoringFrequency(String monitoringFrequency) {
        this.monitoringFrequency = monitoringFrequency;
    }

    public AssetChangeItem getNewlyCreatedAssetChangeItem() {
        return newlyCreatedAssetChangeItem;
    }

    public void setNewlyCreatedAssetChangeItem(AssetChangeItem newlyCreatedAssetChangeItem) {
        this.newlyCreatedAssetChangeItem = newlyCreatedAssetChangeItem;
    }

    public CollateralChangeItem getNewlyCreatedCollateralChangeItem() {
        return newlyCreatedCollateralChangeItem;
    }

    public void setNewlyCreatedCollateralChangeItem(CollateralChangeItem newlyCreatedCollateralChangeItem) {
        this.newlyCreatedCollateralChangeItem = newlyCreatedCollateralChangeItem;
    }

    public boolean getNextRotation() {
        return nextRotation;
    }

    public void setNextRotation(boolean nextRotation) {
        this.nextRotation = nextRotation;
    }

    public boolean getOwnerStatement() {
        return ownerStatement;
    }

    public void setOwnerStatement(boolean ownerStatement) {
        this.ownerStatement = ownerStatement;
    }

    public CollateralAsset getParentCollateralAsset() {
        return parentCollateralAsset;
    }

    public void setParentCollateralAsset(CollateralAsset parentCollateralAsset) {
        this.parentCollateralAsset = parentCollateralAsset;
    }

    public boolean isReactivation() {
        return reactivation;
    }

    public void setReactivation(boolean reactivation) {
        this.reactivation = reactivation;
    }

    public BigDecimal getRealizableValue() {
        return realizableValue;
    }

    public void setRealizableValue(BigDecimal realizableValue) {
        this.realizableValue = realizableValue;
    }

    public BigDecimal getRealizableValueBCCY() {
        return realizableValueBCCY;
    }

    public void setRealizableValueBCCY(BigDecimal realizableValueBCCY) {
        this.realizableValueBCCY = realizableValueBCCY;
    }

    public Set<RealizationRevenue> getRealizations() {
        return realizations;
    }

    public void setRealizations(Set<RealizationRevenue> realizations) {
        this.realizations = realizations;
    }

    public Date getRealizedDate() {
        return realizedDate;
    }

    public void setRealizedDate(Date realizedDate) {
        this.realizedDate = realizedDate;
    }

    public String getRealizedStatus() {
        return realizedStatus;
    }

    public void setRealizedStatus(String realizedStatus) {
        this.realizedStatus = realizedStatus;
    }

    public Date getRealizedStatusChange() {
        return realizedStatusChange;
    }

    public void setRealizedStatusChange(Date realizedStatusChange) {
        this.realizedStatusChange = realizedStatusChange;
    }

    public BigDecimal getReducedBaseValue() {
        return reducedBaseValue;
    }

    public void setReducedBaseValue(BigDecimal reducedBaseValue) {
        this.reducedBaseValue = reducedBaseValue;
    }

    public BigDecimal getReductionPercentage() {
        return reductionPercentage;
    }

    public void setReductionPercentage(BigDecimal reductionPercentage) {
        this.reductionPercentage = reductionPercentage;
    }

    public Set<Reduction> getReductions() {
        return reductions;
    }

    public void setReductions(Set<Reduction> reductions) {
        this.reductions = reductions;
    }

    public String getRevaluationFrequency() {
        return revaluationFrequency;
    }

    public void setRevaluationFrequency(String revaluationFrequency) {
        this.revaluationFrequency = revaluationFrequency;
    }

    public BasicLoan getSelectedLoan() {
        return selectedLoan;
    }

    public void setSelectedLoan(BasicLoan selectedLoan) {
        this.selectedLoan = selectedLoan;
    }

    public String getSourceAssetIdInRequest() {
        return sourceAssetIdInRequest;
    }

    public void setSourceAssetIdInRequest(String sourceAssetIdInRequest) {
        this.sourceAssetIdInRequest = sourceAssetIdInRequest;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public String getSourceSystemID() {
        return sourceSystemID;
    }

    public void setSourceSystemID(String sourceSystemID) {
        this.sourceSystemID = sourceSystemID;
    }

    public Set<ThirdPartyPledge> getThirdPartyPledges() {
        return thirdPartyPledges;
    }

    public void setThirdPartyPledges(Set<ThirdPartyPledge> thirdPartyPledges) {
        this.thirdPartyPledges = thirdPartyPledges;
    }

    public Date getUserSetDateOfExpRev() {
        return userSetDateOfExpRev;
    }

    public void setUserSetDateOfExpRev(Date userSetDateOfExpRev) {
        this.userSetDateOfExpRev = userSetDateOfExpRev;
    }

    public Date getUserSetDateOfMonitoring() {
        return userSetDateOfMonitoring;
    }

    public void setUserSetDateOfMonitoring(Date userSetDateOfMonitoring) {
        this.userSetDateOfMonitoring = userSetDateOfMonitoring;
    }

    public String getUserSetMonitoringPeriod() {
        return userSetMonitoringPeriod;
    }

    public void setUserSetMonitoringPeriod(String userSetMonitoringPeriod) {
        this.userSetMonitoringPeriod = userSetMonitoringPeriod;
    }

    public String getUserSetRevPeriod() {
        return userSetRevPeriod;
    }

    public void setUserSetRevPeriod(String userSetRevPeriod) {
        this.userSetRevPeriod = userSetRevPeriod;
    }

    public boolean getValidInsurance() {
        return validInsurance;
    }

    public void setValidInsurance(boolean validInsurance) {
        this.validInsurance = validInsurance;
    }

    public boolean getValidMonitoring() {
        return validMonitoring;
    }

    public void setValidMonitoring(boolean validMonitoring) {
        this.validMonitoring = validMonitoring;
    }

    public boolean getValidValuation() {
        return validValuation;
    }

    public void setValidValuation(boolean validValuation) {
        this.validValuation = validValuation;
    }

    public Set<Object> getValuationHistoryRecords() {
        return valuationHistoryRecords;
    }

    public void setValuationHistoryRecords(Set<Object> valuationHistoryRecords) {
        this.valuationHistoryRecords = valuationHistoryRecords;
    }

    public List<Evaluation> getValuations() {
        return valuations;
    }

    public void setValuations(List<Evaluation> valuations) {
        this.valuations = valuations;
    }

    public boolean isTerminated() {
        return "terminated".equals(getState());
    }

    public GraphElement getGraphElement() {
        return GraphElement.ASSET;
    }

    public Class<AssetChangeItem> getChangeItemClass() {
        return AssetChangeItem.class;
    }

    public String getAttrNameInChangeItem() {
        return "asset";
    }

    public String getVisibleEntityId() {
        return getAssetId();
    }

    /** Whether the (unproxied) asset is of the given kind. */
    public boolean instanceOf(Class<?> clazz) {
        return clazz.isAssignableFrom(Hibernate.getClass(this));
    }

    public Object[] getObjectArrayRepresentation() {
        return new Object[] {getId()};
    }
}
