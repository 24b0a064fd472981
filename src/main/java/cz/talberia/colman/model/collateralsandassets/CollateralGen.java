package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnBondDetailsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpCompSharePledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpMovablePledgeAgrContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpRecPledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFuturePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnREItemPledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colman.model.modeling.ModelingCollateralRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.SyndicationPartner;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@MappedSuperclass
public abstract class CollateralGen extends cz.talberia.colman.model.AbstractCollateral {

    private static final long serialVersionUID = 1L;

    @ManyToMany
    private Set<Document> actualPrimaryDocuments = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAllocationResult actualResult;

    private String agreementNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    private AllocationCluster allocationCluster;

    private String amountOfOtherFutureDebts;

    private String approvalState;

    @Transient
    private Set<Object> collateralActivationDocumentSettings = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAsset collateralAsset;

    private Boolean collateralEligibility;

    private String collateralID;

    @ManyToMany
    private Set<CollateralProvider> collateralProviders = new HashSet<>();

    private boolean collateralTerminationMethod;

    private String collectionBankAccount;

    @Column(name = "COMMENT_")
    private String comment;

    private String contractualLimitation;

    private String countryOfJurisdiction;

    private String currency;

    private String currencyOfAmountOfOtherFutureDebts;

    @ManyToOne(fetch = FetchType.LAZY)
    private ModelingEntity currentModeling;

    private String descWithMainDebtor;

    private String description;

    private String documentCreationMethod;

    @ManyToMany
    private Set<Document> documents = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date effectivenessDate;

    private Boolean electronicPledgeErasure;

    private boolean elgbDPAuthPay;

    private Boolean elgbDPUncondIrrev;

    private Boolean elgbDateLegOpinion;

    private Boolean elgbDocType;

    private boolean elgbEnfDocumentation;

    private Boolean elgbExtLegOpinion;

    private Boolean elgbFUMaterDepend;

    private Boolean elgbFUNonProject;

    private boolean elgbGDirect;

    private boolean elgbGEligibleGuarantor;

    private Boolean elgbGEligibleGuarantorBeforeModification;

    private Boolean elgbGEligibleGuarantorManualChange;

    private Boolean elgbGIrrevocable;

    private Boolean elgbGNoBailout;

    private boolean elgbGRatingComparison;

    private boolean elgbIndependOnRepayLoan;

    private Boolean elgbOpenPledge;

    private boolean elgbProperProviderRating;

    private boolean elgbRepaymentVehicle;

    private boolean elgbSENoMismatch;

    private BigDecimal eligibilityRank;

    private Boolean enableTermination;

    private Boolean enableTransition;

    private boolean enforceable;

    private Boolean extRegistrNeeded;

    private boolean extRegistrationDone;

    @Temporal(TemporalType.TIMESTAMP)
    private Date extRegistrationFrom;

    private Boolean finalHzlEligible;

    private Boolean firstElRank;

    private boolean floatingCollateral;

    @Temporal(TemporalType.TIMESTAMP)
    private Date forcedEffectivenessDate;

    private BigDecimal freeCollateralBaseValue;

    @Temporal(TemporalType.TIMESTAMP)
    private Date gracePeriodDate;

    @ManyToMany
    private Set<CollateralHistory> history = new HashSet<>();

    private Boolean hzlEligible;

    private BigDecimal initialAcceptableValue;

    private BigDecimal initialAcceptableValueBCCY;

    private String initialAllocatedCurrency;

    private BigDecimal initialAllocatedValue;

    private BigDecimal initialAllocatedValueBCCY;

    private String initialCurrency;

    private BigDecimal initialExternalPriorClaims;

    private BigDecimal initialExternalPriorClaimsBCCY;

    private BigDecimal initialInternalPriorClaims;

    private BigDecimal initialInternalPriorClaimsBCCY;

    private BigDecimal initialNominalValue;

    private BigDecimal initialNominalValueBCCY;

    private BigDecimal initialSyndicateCSPercentage;

    private String lastTransition;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lienCreatedInfoDate;

    private BigDecimal limitFixedAmount;

    private BigDecimal limitFixedAmountBCCY;

    @ManyToMany
    private Set<LoanAssetAllocationResult> loanAssetAllocationResults = new HashSet<>();

    @OneToMany(mappedBy = "collateral")
    private Set<LoanCollateralLink> loanCollateralLinks = new HashSet<>();

    @ManyToMany
    private Set<Document> mainDocuments = new HashSet<>();

    private boolean mainElgbDepositFlag;

    private boolean mainElgbEnforceabilityFlag;

    private boolean mainElgbGeneralFlag;

    private boolean mainElgbGuaranteeFlag;

    private boolean mainElgbInsuranceFlag;

    private boolean mainElgbMonValFlag;

    private boolean mainElgbMonitoringFlag;

    private boolean mainElgbNoCorrelation;

    private boolean mainElgbOtherFlag;

    private boolean mainElgbRealEstateFlag;

    private boolean mainElgbReceivableFlag;

    private boolean mainElgbSecurityFlag;

    private boolean mainElgbValuationFlag;

    private boolean markedForTermination;

    @ManyToMany
    private Set<ModelingCollateralRelation> modelingCollateralRelations = new HashSet<>();

    private String note;

    private Boolean notificationoOfTerminationSent;

    @OneToMany(mappedBy = "collateral")
    private Set<OtherAgreement> otherAgreements = new HashSet<>();

    private String pledgeRegistrarEntryNo;

    private String pledgeRegistrarName;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnBondDetailsContainer prnBondDetailsContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnCorpCompSharePledgeAgrmContainer prnCorpCompSharePledgeAgrmContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnCorpMovablePledgeAgrContainer prnCorpMovablePledgeAgrContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnFuturePledgeContainer prnFuturePledgeContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnREItemPledgeShareContainer prnREItemPledgeShareContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnCorpRecPledgeAgrmContainer prnRecPAgContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnSecuredLoansContainer prnSecLoansContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnSecurityPledgeContainer prnSecurityPledgeContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    private PrnSubordinateDetailsContainer prnSubordinateDetailsContainer;

    @Column(name = "RANK_")
    private BigDecimal rank;

    @ManyToMany
    private Set<RelationChangeItem> relationChangeItems = new HashSet<>();

    private String releaseOfCollateralByUser;

    private boolean relevantFor1stRank;

    private Boolean repaymentVehicle;

    @Temporal(TemporalType.TIMESTAMP)
    private Date sealDate;

    private String securingOtherFutureLoans;

    @Temporal(TemporalType.TIMESTAMP)
    private Date signedDate;

    private String sourceID;

    private String sourceSystemID;

    private boolean startExternalWorkflow;

    private Boolean subjectOfTheLoan;

    private Boolean synchronizationCollateral;

    @Transient
    private Set<Collateral> synchronizationCollaterals = new HashSet<>();

    @Transient
    private Map<Collateral, Boolean> synchronizeSyndicates;

    private BigDecimal syndicateCSPercentage;

    private boolean syndicatedCSIsAgent;

    private Boolean syndicatedLoan;

    @ManyToOne(fetch = FetchType.LAZY)
    private SyndicationPartner syndicationAgent;

    @ManyToMany
    private Set<SyndicationPartner> syndicationPartners = new HashSet<>();

    @Transient
    private Set<Document> tempPrimaryDocuments = new HashSet<>();

    @Transient
    private Set<Collateral> unsynchronizationCollaterals = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validToForFutureReceivables;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validToForOtherFutureRec;

    public Set<Document> getActualPrimaryDocuments() {
        return actualPrimaryDocuments;
    }

    public void setActualPrimaryDocuments(Set<Document> actualPrimaryDocuments) {
        this.actualPrimaryDocuments = actualPrimaryDocuments;
    }

    public CollateralAllocationResult getActualResult() {
        return actualResult;
    }

    public void setActualResult(CollateralAllocationResult actualResult) {
        this.actualResult = actualResult;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    public AllocationCluster getAllocationCluster() {
        return allocationCluster;
    }

    public void setAllocationCluster(AllocationCluster allocationCluster) {
        this.allocationCluster = allocationCluster;
    }

    public String getAmountOfOtherFutureDebts() {
        return amountOfOtherFutureDebts;
    }

    public void setAmountOfOtherFutureDebts(String amountOfOtherFutureDebts) {
        this.amountOfOtherFutureDebts = amountOfOtherFutureDebts;
    }

    public String getApprovalState() {
        return approvalState;
    }

    public void setApprovalState(String approvalState) {
        this.approvalState = approvalState;
    }

    public Set<Object> getCollateralActivationDocumentSettings() {
        return collateralActivationDocumentSettings;
    }

    public void setCollateralActivationDocumentSettings(Set<Object> collateralActivationDocumentSettings) {
        this.collateralActivationDocumentSettings = collateralActivationDocumentSettings;
    }

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public Boolean getCollateralEligibility() {
        return collateralEligibility;
    }

    public void setCollateralEligibility(Boolean collateralEligibility) {
        this.collateralEligibility = collateralEligibility;
    }

    public String getCollateralID() {
        return collateralID;
    }

    public void setCollateralID(String collateralID) {
        this.collateralID = collateralID;
    }

    public Set<CollateralProvider> getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(Set<CollateralProvider> collateralProviders) {
        this.collateralProviders = collateralProviders;
    }

    public boolean getCollateralTerminationMethod() {
        return collateralTerminationMethod;
    }

    public void setCollateralTerminationMethod(boolean collateralTerminationMethod) {
        this.collateralTerminationMethod = collateralTerminationMethod;
    }

    public String getCollectionBankAccount() {
        return collectionBankAccount;
    }

    public void setCollectionBankAccount(String collectionBankAccount) {
        this.collectionBankAccount = collectionBankAccount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getContractualLimitation() {
        return contractualLimitation;
    }

    public void setContractualLimitation(String contractualLimitation) {
        this.contractualLimitation = contractualLimitation;
    }

    public String getCountryOfJurisdiction() {
        return countryOfJurisdiction;
    }

    public void setCountryOfJurisdiction(String countryOfJurisdiction) {
        this.countryOfJurisdiction = countryOfJurisdiction;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrencyOfAmountOfOtherFutureDebts() {
        return currencyOfAmountOfOtherFutureDebts;
    }

    public void setCurrencyOfAmountOfOtherFutureDebts(String currencyOfAmountOfOtherFutureDebts) {
        this.currencyOfAmountOfOtherFutureDebts = currencyOfAmountOfOtherFutureDebts;
    }

    public ModelingEntity getCurrentModeling() {
        return currentModeling;
    }

    public void setCurrentModeling(ModelingEntity currentModeling) {
        this.currentModeling = currentModeling;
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

    public String getDocumentCreationMethod() {
        return documentCreationMethod;
    }

    public void setDocumentCreationMethod(String documentCreationMethod) {
        this.documentCreationMethod = documentCreationMethod;
    }

    public Set<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(Set<Document> documents) {
        this.documents = documents;
    }

    public Date getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(Date effectivenessDate) {
        this.effectivenessDate = effectivenessDate;
    }

    public Boolean getElectronicPledgeErasure() {
        return electronicPledgeErasure;
    }

    public void setElectronicPledgeErasure(Boolean electronicPledgeErasure) {
        this.electronicPledgeErasure = electronicPledgeErasure;
    }

    public boolean getElgbDPAuthPay() {
        return elgbDPAuthPay;
    }

    public void setElgbDPAuthPay(boolean elgbDPAuthPay) {
        this.elgbDPAuthPay = elgbDPAuthPay;
    }

    public Boolean getElgbDPUncondIrrev() {
        return elgbDPUncondIrrev;
    }

    public void setElgbDPUncondIrrev(Boolean elgbDPUncondIrrev) {
        this.elgbDPUncondIrrev = elgbDPUncondIrrev;
    }

    public Boolean getElgbDateLegOpinion() {
        return elgbDateLegOpinion;
    }

    public void setElgbDateLegOpinion(Boolean elgbDateLegOpinion) {
        this.elgbDateLegOpinion = elgbDateLegOpinion;
    }

    public Boolean getElgbDocType() {
        return elgbDocType;
    }

    public void setElgbDocType(Boolean elgbDocType) {
        this.elgbDocType = elgbDocType;
    }

    public boolean getElgbEnfDocumentation() {
        return elgbEnfDocumentation;
    }

    public void setElgbEnfDocumentation(boolean elgbEnfDocumentation) {
        this.elgbEnfDocumentation = elgbEnfDocumentation;
    }

    public Boolean getElgbExtLegOpinion() {
        return elgbExtLegOpinion;
    }

    public void setElgbExtLegOpinion(Boolean elgbExtLegOpinion) {
        this.elgbExtLegOpinion = elgbExtLegOpinion;
    }

    public Boolean getElgbFUMaterDepend() {
        return elgbFUMaterDepend;
    }

    public void setElgbFUMaterDepend(Boolean elgbFUMaterDepend) {
        this.elgbFUMaterDepend = elgbFUMaterDepend;
    }

    public Boolean getElgbFUNonProject() {
        return elgbFUNonProject;
    }

    public void setElgbFUNonProject(Boolean elgbFUNonProject) {
        this.elgbFUNonProject = elgbFUNonProject;
    }

    public boolean getElgbGDirect() {
        return elgbGDirect;
    }

    public void setElgbGDirect(boolean elgbGDirect) {
        this.elgbGDirect = elgbGDirect;
    }

    public boolean getElgbGEligibleGuarantor() {
        return elgbGEligibleGuarantor;
    }

    public void setElgbGEligibleGuarantor(boolean elgbGEligibleGuarantor) {
        this.elgbGEligibleGuarantor = elgbGEligibleGuarantor;
    }

    public Boolean getElgbGEligibleGuarantorBeforeModification() {
        return elgbGEligibleGuarantorBeforeModification;
    }

    public void setElgbGEligibleGuarantorBeforeModification(Boolean elgbGEligibleGuarantorBeforeModification) {
        this.elgbGEligibleGuarantorBeforeModification = elgbGEligibleGuarantorBeforeModification;
    }

    public Boolean getElgbGEligibleGuarantorManualChange() {
        return elgbGEligibleGuarantorManualChange;
    }

    public void setElgbGEligibleGuarantorManualChange(Boolean elgbGEligibleGuarantorManualChange) {
        this.elgbGEligibleGuarantorManualChange = elgbGEligibleGuarantorManualChange;
    }

    public Boolean getElgbGIrrevocable() {
        return elgbGIrrevocable;
    }

    public void setElgbGIrrevocable(Boolean elgbGIrrevocable) {
        this.elgbGIrrevocable = elgbGIrrevocable;
    }

    public Boolean getElgbGNoBailout() {
        return elgbGNoBailout;
    }

    public void setElgbGNoBailout(Boolean elgbGNoBailout) {
        this.elgbGNoBailout = elgbGNoBailout;
    }

    public boolean getElgbGRatingComparison() {
        return elgbGRatingComparison;
    }

    public void setElgbGRatingComparison(boolean elgbGRatingComparison) {
        this.elgbGRatingComparison = elgbGRatingComparison;
    }

    public boolean getElgbIndependOnRepayLoan() {
        return elgbIndependOnRepayLoan;
    }

    public void setElgbIndependOnRepayLoan(boolean elgbIndependOnRepayLoan) {
        this.elgbIndependOnRepayLoan = elgbIndependOnRepayLoan;
    }

    public Boolean getElgbOpenPledge() {
        return elgbOpenPledge;
    }

    public void setElgbOpenPledge(Boolean elgbOpenPledge) {
        this.elgbOpenPledge = elgbOpenPledge;
    }

    public boolean getElgbProperProviderRating() {
        return elgbProperProviderRating;
    }

    public void setElgbProperProviderRating(boolean elgbProperProviderRating) {
        this.elgbProperProviderRating = elgbProperProviderRating;
    }

    public boolean getElgbRepaymentVehicle() {
        return elgbRepaymentVehicle;
    }

    public void setElgbRepaymentVehicle(boolean elgbRepaymentVehicle) {
        this.elgbRepaymentVehicle = elgbRepaymentVehicle;
    }

    public boolean getElgbSENoMismatch() {
        return elgbSENoMismatch;
    }

    public void setElgbSENoMismatch(boolean elgbSENoMismatch) {
        this.elgbSENoMismatch = elgbSENoMismatch;
    }

    public BigDecimal getEligibilityRank() {
        return eligibilityRank;
    }

    public void setEligibilityRank(BigDecimal eligibilityRank) {
        this.eligibilityRank = eligibilityRank;
    }

    public Boolean getEnableTermination() {
        return enableTermination;
    }

    public void setEnableTermination(Boolean enableTermination) {
        this.enableTermination = enableTermination;
    }

    public Boolean getEnableTransition() {
        return enableTransition;
    }

    public void setEnableTransition(Boolean enableTransition) {
        this.enableTransition = enableTransition;
    }

    public boolean getEnforceable() {
        return enforceable;
    }

    public void setEnforceable(boolean enforceable) {
        this.enforceable = enforceable;
    }

    public Boolean getExtRegistrNeeded() {
        return extRegistrNeeded;
    }

    public void setExtRegistrNeeded(Boolean extRegistrNeeded) {
        this.extRegistrNeeded = extRegistrNeeded;
    }

    public boolean getExtRegistrationDone() {
        return extRegistrationDone;
    }

    public void setExtRegistrationDone(boolean extRegistrationDone) {
        this.extRegistrationDone = extRegistrationDone;
    }

    public Date getExtRegistrationFrom() {
        return extRegistrationFrom;
    }

    public void setExtRegistrationFrom(Date extRegistrationFrom) {
        this.extRegistrationFrom = extRegistrationFrom;
    }

    public Boolean getFinalHzlEligible() {
        return finalHzlEligible;
    }

    public void setFinalHzlEligible(Boolean finalHzlEligible) {
        this.finalHzlEligible = finalHzlEligible;
    }

    public Boolean getFirstElRank() {
        return firstElRank;
    }

    public void setFirstElRank(Boolean firstElRank) {
        this.firstElRank = firstElRank;
    }

    public boolean isFloatingCollateral() {
        return floatingCollateral;
    }

    public void setFloatingCollateral(boolean floatingCollateral) {
        this.floatingCollateral = floatingCollateral;
    }

    public Date getForcedEffectivenessDate() {
        return forcedEffectivenessDate;
    }

    public void setForcedEffectivenessDate(Date forcedEffectivenessDate) {
        this.forcedEffectivenessDate = forcedEffectivenessDate;
    }

    public BigDecimal getFreeCollateralBaseValue() {
        return freeCollateralBaseValue;
    }

    public void setFreeCollateralBaseValue(BigDecimal freeCollateralBaseValue) {
        this.freeCollateralBaseValue = freeCollateralBaseValue;
    }

    public Date getGracePeriodDate() {
        return gracePeriodDate;
    }

    public void setGracePeriodDate(Date gracePeriodDate) {
        this.gracePeriodDate = gracePeriodDate;
    }

    public Set<CollateralHistory> getHistory() {
        return history;
    }

    public void setHistory(Set<CollateralHistory> history) {
        this.history = history;
    }

    public Boolean getHzlEligible() {
        return hzlEligible;
    }

    public void setHzlEligible(Boolean hzlEligible) {
        this.hzlEligible = hzlEligible;
    }

    public BigDecimal getInitialAcceptableValue() {
        return initialAcceptableValue;
    }

    public void setInitialAcceptableValue(BigDecimal initialAcceptableValue) {
        this.initialAcceptableValue = initialAcceptableValue;
    }

    public BigDecimal getInitialAcceptableValueBCCY() {
        return initialAcceptableValueBCCY;
    }

    public void setInitialAcceptableValueBCCY(BigDecimal initialAcceptableValueBCCY) {
        this.initialAcceptableValueBCCY = initialAcceptableValueBCCY;
    }

    public String getInitialAllocatedCurrency() {
        return initialAllocatedCurrency;
    }

    public void setInitialAllocatedCurrency(String initialAllocatedCurrency) {
        this.initialAllocatedCurrency = initialAllocatedCurrency;
    }

    public BigDecimal getInitialAllocatedValue() {
        return initialAllocatedValue;
    }

    public void setInitialAllocatedValue(BigDecimal initialAllocatedValue) {
        this.initialAllocatedValue = initialAllocatedValue;
    }

    public BigDecimal getInitialAllocatedValueBCCY() {
        return initialAllocatedValueBCCY;
    }

    public void setInitialAllocatedValueBCCY(BigDecimal initialAllocatedValueBCCY) {
        this.initialAllocatedValueBCCY = initialAllocatedValueBCCY;
    }

    public String getInitialCurrency() {
        return initialCurrency;
    }

    public void setInitialCurrency(String initialCurrency) {
        this.initialCurrency = initialCurrency;
    }

    public BigDecimal getInitialExternalPriorClaims() {
        return initialExternalPriorClaims;
    }

    public void setInitialExternalPriorClaims(BigDecimal initialExternalPriorClaims) {
        this.initialExternalPriorClaims = initialExternalPriorClaims;
    }

    public BigDecimal getInitialExternalPriorClaimsBCCY() {
        return initialExternalPriorClaimsBCCY;
    }

    public void setInitialExternalPriorClaimsBCCY(BigDecimal initialExternalPriorClaimsBCCY) {
        this.initialExternalPriorClaimsBCCY = initialExternalPriorClaimsBCCY;
    }

    public BigDecimal getInitialInternalPriorClaims() {
        return initialInternalPriorClaims;
    }

    public void setInitialInternalPriorClaims(BigDecimal initialInternalPriorClaims) {
        this.initialInternalPriorClaims = initialInternalPriorClaims;
    }

    public BigDecimal getInitialInternalPriorClaimsBCCY() {
        return initialInternalPriorClaimsBCCY;
    }

    public void setInitialInternalPriorClaimsBCCY(BigDecimal initialInternalPriorClaimsBCCY) {
        this.initialInternalPriorClaimsBCCY = initialInternalPriorClaimsBCCY;
    }

    public BigDecimal getInitialNominalValue() {
        return initialNominalValue;
    }

    public void setInitialNominalValue(BigDecimal initialNominalValue) {
        this.initialNominalValue = initialNominalValue;
    }

    public BigDecimal getInitialNominalValueBCCY() {
        return initialNominalValueBCCY;
    }

    public void setInitialNominalValueBCCY(BigDecimal initialNominalValueBCCY) {
        this.initialNominalValueBCCY = initialNominalValueBCCY;
    }

    public BigDecimal getInitialSyndicateCSPercentage() {
        return initialSyndicateCSPercentage;
    }

    public void setInitialSyndicateCSPercentage(BigDecimal initialSyndicateCSPercentage) {
        this.initialSyndicateCSPercentage = initialSyndicateCSPercentage;
    }

    public String getLastTransition() {
        return lastTransition;
    }

    public void setLastTransition(String lastTransition) {
        this.lastTransition = lastTransition;
    }

    public Date getLienCreatedInfoDate() {
        return lienCreatedInfoDate;
    }

    public void setLienCreatedInfoDate(Date lienCreatedInfoDate) {
        this.lienCreatedInfoDate = lienCreatedInfoDate;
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

    public Set<LoanAssetAllocationResult> getLoanAssetAllocationResults() {
        return loanAssetAllocationResults;
    }

    public void setLoanAssetAllocationResults(Set<LoanAssetAllocationResult> loanAssetAllocationResults) {
        this.loanAssetAllocationResults = loanAssetAllocationResults;
    }

    public Set<LoanCollateralLink> getLoanCollateralLinks() {
        return loanCollateralLinks;
    }

    public void setLoanCollateralLinks(Set<LoanCollateralLink> loanCollateralLinks) {
        this.loanCollateralLinks = loanCollateralLinks;
    }

    public Set<Document> getMainDocuments() {
        return mainDocuments;
    }

    public void setMainDocuments(Set<Document> mainDocuments) {
        this.mainDocuments = mainDocuments;
    }

    public boolean getMainElgbDepositFlag() {
        return mainElgbDepositFlag;
    }

    public void setMainElgbDepositFlag(boolean mainElgbDepositFlag) {
        this.mainElgbDepositFlag = mainElgbDepositFlag;
    }

    public boolean getMainElgbEnforceabilityFlag() {
        return mainElgbEnforceabilityFlag;
    }

    public void setMainElgbEnforceabilityFlag(boolean mainElgbEnforceabilityFlag) {
        this.mainElgbEnforceabilityFlag = mainElgbEnforceabilityFlag;
    }

    public boolean getMainElgbGeneralFlag() {
        return mainElgbGeneralFlag;
    }

    public void setMainElgbGeneralFlag(boolean mainElgbGeneralFlag) {
        this.mainElgbGeneralFlag = mainElgbGeneralFlag;
    }

    public boolean getMainElgbGuaranteeFlag() {
        return mainElgbGuaranteeFlag;
    }

    public void setMainElgbGuaranteeFlag(boolean mainElgbGuaranteeFlag) {
        this.mainElgbGuaranteeFlag = mainElgbGuaranteeFlag;
    }

    public boolean getMainElgbInsuranceFlag() {
        return mainElgbInsuranceFlag;
    }

    public void setMainElgbInsuranceFlag(boolean mainElgbInsuranceFlag) {
        this.mainElgbInsuranceFlag = mainElgbInsuranceFlag;
    }

    public boolean getMainElgbMonValFlag() {
        return mainElgbMonValFlag;
    }

    public void setMainElgbMonValFlag(boolean mainElgbMonValFlag) {
        this.mainElgbMonValFlag = mainElgbMonValFlag;
    }

    public boolean getMainElgbMonitoringFlag() {
        return mainElgbMonitoringFlag;
    }

    public void setMainElgbMonitoringFlag(boolean mainElgbMonitoringFlag) {
        this.mainElgbMonitoringFlag = mainElgbMonitoringFlag;
    }

    public boolean getMainElgbNoCorrelation() {
        return mainElgbNoCorrelation;
    }

    public void setMainElgbNoCorrelation(boolean mainElgbNoCorrelation) {
        this.mainElgbNoCorrelation = mainElgbNoCorrelation;
    }

    public boolean getMainElgbOtherFlag() {
        return mainElgbOtherFlag;
    }

    public void setMainElgbOtherFlag(boolean mainElgbOtherFlag) {
        this.mainElgbOtherFlag = mainElgbOtherFlag;
    }

    public boolean getMainElgbRealEstateFlag() {
        return mainElgbRealEstateFlag;
    }

    public void setMainElgbRealEstateFlag(boolean mainElgbRealEstateFlag) {
        this.mainElgbRealEstateFlag = mainElgbRealEstateFlag;
    }

    public boolean getMainElgbReceivableFlag() {
        return mainElgbReceivableFlag;
    }

    public void setMainElgbReceivableFlag(boolean mainElgbReceivableFlag) {
        this.mainElgbReceivableFlag = mainElgbReceivableFlag;
    }

    public boolean getMainElgbSecurityFlag() {
        return mainElgbSecurityFlag;
    }

    public void setMainElgbSecurityFlag(boolean mainElgbSecurityFlag) {
        this.mainElgbSecurityFlag = mainElgbSecurityFlag;
    }

    public boolean getMainElgbValuationFlag() {
        return mainElgbValuationFlag;
    }

    public void setMainElgbValuationFlag(boolean mainElgbValuationFlag) {
        this.mainElgbValuationFlag = mainElgbValuationFlag;
    }

    public boolean isMarkedForTermination() {
        return markedForTermination;
    }

    public void setMarkedForTermination(boolean markedForTermination) {
        this.markedForTermination = markedForTermination;
    }

    public Set<ModelingCollateralRelation> getModelingCollateralRelations() {
        return modelingCollateralRelations;
    }

    public void setModelingCollateralRelations(Set<ModelingCollateralRelation> modelingCollateralRelations) {
        this.modelingCollateralRelations = modelingCollateralRelations;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getNotificationoOfTerminationSent() {
        return notificationoOfTerminationSent;
    }

    public void setNotificationoOfTerminationSent(Boolean notificationoOfTerminationSent) {
        this.notificationoOfTerminationSent = notificationoOfTerminationSent;
    }

    public Set<OtherAgreement> getOtherAgreements() {
        return otherAgreements;
    }

    public void setOtherAgreements(Set<OtherAgreement> otherAgreements) {
        this.otherAgreements = otherAgreements;
    }

    public String getPledgeRegistrarEntryNo() {
        return pledgeRegistrarEntryNo;
    }

    public void setPledgeRegistrarEntryNo(String pledgeRegistrarEntryNo) {
        this.pledgeRegistrarEntryNo = pledgeRegistrarEntryNo;
    }

    public String getPledgeRegistrarName() {
        return pledgeRegistrarName;
    }

    public void setPledgeRegistrarName(String pledgeRegistrarName) {
        this.pledgeRegistrarName = pledgeRegistrarName;
    }

    public PrnBondDetailsContainer getPrnBondDetailsContainer() {
        return prnBondDetailsContainer;
    }

    public void setPrnBondDetailsContainer(PrnBondDetailsContainer prnBondDetailsContainer) {
        this.prnBondDetailsContainer = prnBondDetailsContainer;
    }

    public PrnCorpCompSharePledgeAgrmContainer getPrnCorpCompSharePledgeAgrmContainer() {
        return prnCorpCompSharePledgeAgrmContainer;
    }

    public void setPrnCorpCompSharePledgeAgrmContainer(PrnCorpCompSharePledgeAgrmContainer prnCorpCompSharePledgeAgrmContainer) {
        this.prnCorpCompSharePledgeAgrmContainer = prnCorpCompSharePledgeAgrmContainer;
    }

    public PrnCorpMovablePledgeAgrContainer getPrnCorpMovablePledgeAgrContainer() {
        return prnCorpMovablePledgeAgrContainer;
    }

    public void setPrnCorpMovablePledgeAgrContainer(PrnCorpMovablePledgeAgrContainer prnCorpMovablePledgeAgrContainer) {
        this.prnCorpMovablePledgeAgrContainer = prnCorpMovablePledgeAgrContainer;
    }

    public PrnFuturePledgeContainer getPrnFuturePledgeContainer() {
        return prnFuturePledgeContainer;
    }

    public void setPrnFuturePledgeContainer(PrnFuturePledgeContainer prnFuturePledgeContainer) {
        this.prnFuturePledgeContainer = prnFuturePledgeContainer;
    }

    public PrnREItemPledgeShareContainer getPrnREItemPledgeShareContainer() {
        return prnREItemPledgeShareContainer;
    }

    public void setPrnREItemPledgeShareContainer(PrnREItemPledgeShareContainer prnREItemPledgeShareContainer) {
        this.prnREItemPledgeShareContainer = prnREItemPledgeShareContainer;
    }

    public PrnCorpRecPledgeAgrmContainer getPrnRecPAgContainer() {
        return prnRecPAgContainer;
    }

    public void setPrnRecPAgContainer(PrnCorpRecPledgeAgrmContainer prnRecPAgContainer) {
        this.prnRecPAgContainer = prnRecPAgContainer;
    }

    public PrnSecuredLoansContainer getPrnSecLoansContainer() {
        return prnSecLoansContainer;
    }

    public void setPrnSecLoansContainer(PrnSecuredLoansContainer prnSecLoansContainer) {
        this.prnSecLoansContainer = prnSecLoansContainer;
    }

    public PrnSecurityPledgeContainer getPrnSecurityPledgeContainer() {
        return prnSecurityPledgeContainer;
    }

    public void setPrnSecurityPledgeContainer(PrnSecurityPledgeContainer prnSecurityPledgeContainer) {
        this.prnSecurityPledgeContainer = prnSecurityPledgeContainer;
    }

    public PrnSubordinateDetailsContainer getPrnSubordinateDetailsContainer() {
        return prnSubordinateDetailsContainer;
    }

    public void setPrnSubordinateDetailsContainer(PrnSubordinateDetailsContainer prnSubordinateDetailsContainer) {
        this.prnSubordinateDetailsContainer = prnSubordinateDetailsContainer;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal rank) {
        this.rank = rank;
    }

    public Set<RelationChangeItem> getRelationChangeItems() {
        return relationChangeItems;
    }

    public void setRelationChangeItems(Set<RelationChangeItem> relationChangeItems) {
        this.relationChangeItems = relationChangeItems;
    }

    public String getReleaseOfCollateralByUser() {
        return releaseOfCollateralByUser;
    }

    public void setReleaseOfCollateralByUser(String releaseOfCollateralByUser) {
        this.releaseOfCollateralByUser = releaseOfCollateralByUser;
    }

    public boolean isRelevantFor1stRank() {
        return relevantFor1stRank;
    }

    public void setRelevantFor1stRank(boolean relevantFor1stRank) {
        this.relevantFor1stRank = relevantFor1stRank;
    }

    public Boolean getRepaymentVehicle() {
        return repaymentVehicle;
    }

    public void setRepaymentVehicle(Boolean repaymentVehicle) {
        this.repaymentVehicle = repaymentVehicle;
    }

    public Date getSealDate() {
        return sealDate;
    }

    public void setSealDate(Date sealDate) {
        this.sealDate = sealDate;
    }

    public String getSecuringOtherFutureLoans() {
        return securingOtherFutureLoans;
    }

    public void setSecuringOtherFutureLoans(String securingOtherFutureLoans) {
        this.securingOtherFutureLoans = securingOtherFutureLoans;
    }

    public Date getSignedDate() {
        return signedDate;
    }

    public void setSignedDate(Date signedDate) {
        this.signedDate = signedDate;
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

    public boolean getStartExternalWorkflow() {
        return startExternalWorkflow;
    }

    public void setStartExternalWorkflow(boolean startExternalWorkflow) {
        this.startExternalWorkflow = startExternalWorkflow;
    }

    public Boolean getSubjectOfTheLoan() {
        return subjectOfTheLoan;
    }

    public void setSubjectOfTheLoan(Boolean subjectOfTheLoan) {
        this.subjectOfTheLoan = subjectOfTheLoan;
    }

    public Boolean getSynchronizationCollateral() {
        return synchronizationCollateral;
    }

    public void setSynchronizationCollateral(Boolean synchronizationCollateral) {
        this.synchronizationCollateral = synchronizationCollateral;
    }

    public Set<Collateral> getSynchronizationCollaterals() {
        return synchronizationCollaterals;
    }

    public void setSynchronizationCollaterals(Set<Collateral> synchronizationCollaterals) {
        this.synchronizationCollaterals = synchronizationCollaterals;
    }

    public Map<Collateral, Boolean> getSynchronizeSyndicates() {
        return synchronizeSyndicates;
    }

    public void setSynchronizeSyndicates(Map<Collateral, Boolean> synchronizeSyndicates) {
        this.synchronizeSyndicates = synchronizeSyndicates;
    }

    public BigDecimal getSyndicateCSPercentage() {
        return syndicateCSPercentage;
    }

    public void setSyndicateCSPercentage(BigDecimal syndicateCSPercentage) {
        this.syndicateCSPercentage = syndicateCSPercentage;
    }

    public boolean getSyndicatedCSIsAgent() {
        return syndicatedCSIsAgent;
    }

    public void setSyndicatedCSIsAgent(boolean syndicatedCSIsAgent) {
        this.syndicatedCSIsAgent = syndicatedCSIsAgent;
    }

    public Boolean getSyndicatedLoan() {
        return syndicatedLoan;
    }

    public void setSyndicatedLoan(Boolean syndicatedLoan) {
        this.syndicatedLoan = syndicatedLoan;
    }

    public SyndicationPartner getSyndicationAgent() {
        return syndicationAgent;
    }

    public void setSyndicationAgent(SyndicationPartner syndicationAgent) {
        this.syndicationAgent = syndicationAgent;
    }

    public Set<SyndicationPartner> getSyndicationPartners() {
        return syndicationPartners;
    }

    public void setSyndicationPartners(Set<SyndicationPartner> syndicationPartners) {
        this.syndicationPartners = syndicationPartners;
    }

    public Set<Document> getTempPrimaryDocuments() {
        return tempPrimaryDocuments;
    }

    public void setTempPrimaryDocuments(Set<Document> tempPrimaryDocuments) {
        this.tempPrimaryDocuments = tempPrimaryDocuments;
    }

    public Set<Collateral> getUnsynchronizationCollaterals() {
        return unsynchronizationCollaterals;
    }

    public void setUnsynchronizationCollaterals(Set<Collateral> unsynchronizationCollaterals) {
        this.unsynchronizationCollaterals = unsynchronizationCollaterals;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Date getValidToForFutureReceivables() {
        return validToForFutureReceivables;
    }

    public void setValidToForFutureReceivables(Date validToForFutureReceivables) {
        this.validToForFutureReceivables = validToForFutureReceivables;
    }

    public Date getValidToForOtherFutureRec() {
        return validToForOtherFutureRec;
    }

    public void setValidToForOtherFutureRec(Date validToForOtherFutureRec) {
        this.validToForOtherFutureRec = validToForOtherFutureRec;
    }
}
