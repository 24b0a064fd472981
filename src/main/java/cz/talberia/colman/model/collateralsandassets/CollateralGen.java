/*
 * Holds the stored state shared by collateral entities: a flat set of columns for agreement data,
 * eligibility flags, amounts and dates, plus links to allocation results, documents, partners,
 * modeling records and printout containers. As a mapped superclass it has no table of its own; its
 * columns are mapped into the table of the entity that extends it. Almost every member is a plain
 * getter and setter pair with no checks, so any rule tying fields together is kept by the callers.
 * The transient fields carry values set by callers, such as the current modeling and the
 * collaterals to synchronize, and are not stored. Three getters turn a stored null into false; all
 * other Boolean getters can return null.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.AbstractCollateral;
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
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@MappedSuperclass
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public abstract class CollateralGen extends AbstractCollateral {

    /**
     * Java serialization compares this value when reading an instance; keeping it at 1 across
     * incompatible field changes lets old serialized forms load into the new shape.
     */
    private static final long serialVersionUID = 1L;

    @NotAudited
    @OneToMany(mappedBy = "actualPrimaryOfCollateral")
    private Set<Document> actualPrimaryDocuments = new HashSet<>();

    /**
     * Owning side, stored in ACTUAL_RESULT_ID and fetched lazily: the result is loaded on first
     * access, which needs an open persistence context, and touching it outside one throws a lazy
     * initialization error.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_RESULT_ID")
    private CollateralAllocationResult actualResult;

    /**
     * Single text column declared at 4000 characters; nothing in this class parses the XML or
     * checks its length before it reaches the database.
     */
    @Column(name = "AGGREGATED_ATTRIBUTES_XML", length = 4000)
    private String aggregatedAttributesXml;

    @Column(name = "AGREEMENT_NUMBER")
    private String agreementNumber;

    /**
     * Owning link stored in ALLOCATION_CLUSTER_ID and loaded lazily; setting null on a managed
     * instance clears the column when the change is flushed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_CLUSTER_ID")
    private AllocationCluster allocationCluster;

    /**
     * Kept as text rather than BigDecimal, so summing or comparing it needs parsing first; nothing
     * ties it to currencyOfAmountOfOtherFutureDebts besides the name.
     */
    @Column(name = "AMOUNT_OF_OTHER_FUTURE_DEBTS")
    private String amountOfOtherFutureDebts;

    /**
     * Plain string, not an enum: nothing in this class limits which values are stored.
     */
    @Column(name = "APPROVAL_STATE")
    private String approvalState;

    @NotAudited
    @ManyToMany
    @JoinTable(name = "CMS_COLLATERAL_COLLATERAL_ACTIVATION_DOCUMENT_SETTINGS")
    private Set<CollateralActivationDocumentSettings> collateralActivationDocumentSettings = new HashSet<>();

    /**
     * Owning link in COLLATERAL_ASSET_ID, fetched lazily, unlike the eager asset on
     * CollateralAssetItem; the value read here can be a Hibernate proxy, so a cast or instanceof
     * test against a CollateralAsset subclass can fail until it is unproxied.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    /**
     * Nullable Boolean: null, true and false are three distinct stored states, and the getter
     * hands back the wrapper unchanged.
     */
    @Column(name = "COLLATERAL_ELIGIBILITY")
    private Boolean collateralEligibility;

    /**
     * No unique constraint is declared on COLLATERAL_ID in this mapping, so duplicate values are
     * not refused here.
     */
    @Column(name = "COLLATERAL_ID")
    private String collateralID;

    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<CollateralProvider> collateralProviders = new HashSet<>();

    @Column(name = "COLLATERAL_TERMINATION_METHOD")
    private Boolean collateralTerminationMethod;

    @Column(name = "COLLECTION_BANK_ACCOUNT")
    private String collectionBankAccount;

    /**
     * Column is COMMENT_ with a trailing underscore, which native SQL must use; declared at 4000
     * characters.
     */
    @Column(name = "COMMENT_", length = 4000)
    private String comment;

    @Column(name = "CONTRACTUAL_LIMITATION")
    private String contractualLimitation;

    @Column(name = "COUNTRY_OF_JURISDICTION")
    private String countryOfJurisdiction;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "CURRENCY_OF_AMOUNT_OF_OTHER_FUTURE_DEBTS")
    private String currencyOfAmountOfOtherFutureDebts;

    // The model the collateral is worked on in, carried from the caller: a loaded or merged collateral does not
    // carry it (CollateralBusinessMethods save and replaceAndDefineClusters put it back).
    @Transient
    private ModelingEntity currentModeling;

    @Column(name = "DESC_WITH_MAIN_DEBTOR")
    private String descWithMainDebtor;

    /**
     * Declared at 4000 characters; no length check is made before saving.
     */
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "DOCUMENT_CREATION_METHOD")
    private String documentCreationMethod;

    /**
     * Inverse side owned by Document.collaterals: only changes to the document's collaterals
     * collection are stored, so both sides need updating to keep the objects in memory in step
     * with the database.
     */
    @NotAudited
    @ManyToMany(mappedBy = "collaterals")
    private Set<Document> documents = new HashSet<>();

    /**
     * TIMESTAMP keeps the time of day too, so two dates set on the same calendar day can still
     * compare as different.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EFFECTIVENESS_DATE")
    private Date effectivenessDate;

    @Column(name = "ELECTRONIC_PLEDGE_ERASURE")
    private Boolean electronicPledgeErasure;

    /**
     * The elgb flags from here to elgbSENoMismatch are independent nullable columns; nothing in
     * this class derives one from another or from the mainElgb flags further down.
     */
    @Column(name = "ELGB_DP_AUTH_PAY")
    private Boolean elgbDPAuthPay;

    @Column(name = "ELGB_DP_UNCOND_IRREV")
    private Boolean elgbDPUncondIrrev;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ELGB_DATE_LEG_OPINION")
    private Date elgbDateLegOpinion;

    @Column(name = "ELGB_DOC_TYPE")
    private String elgbDocType;

    @Column(name = "ELGB_ENF_DOCUMENTATION")
    private Boolean elgbEnfDocumentation;

    @Column(name = "ELGB_EXT_LEG_OPINION")
    private Boolean elgbExtLegOpinion;

    @Column(name = "ELGB_FU_MATER_DEPEND")
    private Boolean elgbFUMaterDepend;

    @Column(name = "ELGB_FU_NON_PROJECT")
    private Boolean elgbFUNonProject;

    @Column(name = "ELGB_G_DIRECT")
    private Boolean elgbGDirect;

    @Column(name = "ELGB_G_ELIGIBLE_GUARANTOR")
    private Boolean elgbGEligibleGuarantor;

    /**
     * Separate column from elgbGEligibleGuarantor; setting that flag does not update this one, so
     * any before-and-after record has to be kept by the caller.
     */
    @Column(name = "ELGB_G_ELIGIBLE_GUARANTOR_BEFORE_MODIFICATION")
    private Boolean elgbGEligibleGuarantorBeforeModification;

    /**
     * Date column of its own, with time of day; nothing here sets it when elgbGEligibleGuarantor
     * changes.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ELGB_G_ELIGIBLE_GUARANTOR_MANUAL_CHANGE")
    private Date elgbGEligibleGuarantorManualChange;

    @Column(name = "ELGB_G_IRREVOCABLE")
    private Boolean elgbGIrrevocable;

    @Column(name = "ELGB_G_NO_BAILOUT")
    private Boolean elgbGNoBailout;

    @Column(name = "ELGB_G_RATING_COMPARISON")
    private Boolean elgbGRatingComparison;

    @Column(name = "ELGB_INDEPEND_ON_REPAY_LOAN")
    private Boolean elgbIndependOnRepayLoan;

    @Column(name = "ELGB_OPEN_PLEDGE")
    private Boolean elgbOpenPledge;

    @Column(name = "ELGB_PROPER_PROVIDER_RATING")
    private Boolean elgbProperProviderRating;

    @Column(name = "ELGB_REPAYMENT_VEHICLE")
    private Boolean elgbRepaymentVehicle;

    @Column(name = "ELGB_SE_NO_MISMATCH")
    private Boolean elgbSENoMismatch;

    /**
     * BigDecimal equals counts scale, so a rank of 1 and one of 1.0 are not equal; compareTo
     * returns 0 for them and suits ordering.
     */
    @Column(name = "ELIGIBILITY_RANK")
    private BigDecimal eligibilityRank;

    // Carried from the caller like the current modeling; the collateral's save unboxes both: off unless set.
    @Transient
    private Boolean enableTermination = Boolean.FALSE;

    @Transient
    private Boolean enableTransition = Boolean.FALSE;

    @Column(name = "ENFORCEABLE")
    private Boolean enforceable;

    /**
     * extRegistrNeeded, extRegistrationDone and extRegistrationFrom are stored independently;
     * nothing here stops Done being true while Needed is false or null, or a from-date being set
     * without either.
     */
    @Column(name = "EXT_REGISTR_NEEDED")
    private Boolean extRegistrNeeded;

    @Column(name = "EXT_REGISTRATION_DONE")
    private Boolean extRegistrationDone;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EXT_REGISTRATION_FROM")
    private Date extRegistrationFrom;

    /**
     * Stored apart from hzlEligible further down; this class does not compute one from the other.
     */
    @Column(name = "FINAL_HZL_ELIGIBLE")
    private Boolean finalHzlEligible;

    @Column(name = "FIRST_EL_RANK")
    private Boolean firstElRank;

    /**
     * Stored as a nullable Boolean but read through isFloatingCollateral, which reports null as
     * false, so getter and setter have different types.
     */
    @Column(name = "FLOATING_COLLATERAL")
    private Boolean floatingCollateral;

    /**
     * Separate column from effectivenessDate; nothing here chooses between the two or keeps them
     * in order.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FORCED_EFFECTIVENESS_DATE")
    private Date forcedEffectivenessDate;

    @Column(name = "FREE_COLLATERAL_BASE_VALUE")
    private BigDecimal freeCollateralBaseValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "GRACE_PERIOD_DATE")
    private Date gracePeriodDate;

    /**
     * Inverse side owned by CollateralHistory.entity and excluded from Envers revisions; history
     * rows are linked only through that field on each record.
     */
    @NotAudited
    @OneToMany(mappedBy = "entity")
    private Set<CollateralHistory> history = new HashSet<>();

    @Column(name = "HZL_ELIGIBLE")
    private Boolean hzlEligible;

    /**
     * Each initial amount from here on has a companion BCCY column; the two are set independently,
     * and nothing here converts one into the other or checks that they agree.
     */
    @Column(name = "INITIAL_ACCEPTABLE_VALUE")
    private BigDecimal initialAcceptableValue;

    @Column(name = "INITIAL_ACCEPTABLE_VALUE_BCCY")
    private BigDecimal initialAcceptableValueBCCY;

    @Column(name = "INITIAL_ALLOCATED_CURRENCY")
    private String initialAllocatedCurrency;

    @Column(name = "INITIAL_ALLOCATED_VALUE")
    private BigDecimal initialAllocatedValue;

    @Column(name = "INITIAL_ALLOCATED_VALUE_BCCY")
    private BigDecimal initialAllocatedValueBCCY;

    @Column(name = "INITIAL_CURRENCY")
    private String initialCurrency;

    @Column(name = "INITIAL_EXTERNAL_PRIOR_CLAIMS")
    private BigDecimal initialExternalPriorClaims;

    @Column(name = "INITIAL_EXTERNAL_PRIOR_CLAIMS_BCCY")
    private BigDecimal initialExternalPriorClaimsBCCY;

    @Column(name = "INITIAL_INTERNAL_PRIOR_CLAIMS")
    private BigDecimal initialInternalPriorClaims;

    @Column(name = "INITIAL_INTERNAL_PRIOR_CLAIMS_BCCY")
    private BigDecimal initialInternalPriorClaimsBCCY;

    @Column(name = "INITIAL_NOMINAL_VALUE")
    private BigDecimal initialNominalValue;

    @Column(name = "INITIAL_NOMINAL_VALUE_BCCY")
    private BigDecimal initialNominalValueBCCY;

    /**
     * No range is enforced, so any BigDecimal, negative or above one hundred, is stored as given.
     */
    @Column(name = "INITIAL_SYNDICATE_CS_PERCENTAGE")
    private BigDecimal initialSyndicateCSPercentage;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LIEN_CREATED_INFO_DATE")
    private Date lienCreatedInfoDate;

    /**
     * Same pattern as the initial amounts: the BCCY companion below is a separate column, set on
     * its own.
     */
    @Column(name = "LIMIT_FIXED_AMOUNT")
    private BigDecimal limitFixedAmount;

    @Column(name = "LIMIT_FIXED_AMOUNT_BCCY")
    private BigDecimal limitFixedAmountBCCY;

    /**
     * Inverse side owned by LoanAssetAllocationResult.collateral and kept out of revisions.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<LoanAssetAllocationResult> loanAssetAllocationResults = new HashSet<>();

    /**
     * Inverse side owned by LoanCollateralLink.collateral; a link appears here after reload only
     * if that field on the link points at this collateral.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<LoanCollateralLink> loanCollateralLinks = new HashSet<>();

    /**
     * Inverse side owned by Document.mainCollateral. Documents relate to a collateral through
     * three separate owning fields (actualPrimaryOfCollateral, mainCollateral and collaterals), so
     * one document can appear in this set, in actualPrimaryDocuments and in documents at once.
     */
    @NotAudited
    @OneToMany(mappedBy = "mainCollateral")
    private Set<Document> mainDocuments = new HashSet<>();

    /**
     * Thirteen MAIN_ELGB columns follow, each a nullable Boolean stored on its own; none is
     * computed in this class.
     */
    @Column(name = "MAIN_ELGB_DEPOSIT_FLAG")
    private Boolean mainElgbDepositFlag;

    @Column(name = "MAIN_ELGB_ENFORCEABILITY_FLAG")
    private Boolean mainElgbEnforceabilityFlag;

    @Column(name = "MAIN_ELGB_GENERAL_FLAG")
    private Boolean mainElgbGeneralFlag;

    @Column(name = "MAIN_ELGB_GUARANTEE_FLAG")
    private Boolean mainElgbGuaranteeFlag;

    @Column(name = "MAIN_ELGB_INSURANCE_FLAG")
    private Boolean mainElgbInsuranceFlag;

    @Column(name = "MAIN_ELGB_MON_VAL_FLAG")
    private Boolean mainElgbMonValFlag;

    @Column(name = "MAIN_ELGB_MONITORING_FLAG")
    private Boolean mainElgbMonitoringFlag;

    @Column(name = "MAIN_ELGB_NO_CORRELATION")
    private Boolean mainElgbNoCorrelation;

    @Column(name = "MAIN_ELGB_OTHER_FLAG")
    private Boolean mainElgbOtherFlag;

    @Column(name = "MAIN_ELGB_REAL_ESTATE_FLAG")
    private Boolean mainElgbRealEstateFlag;

    @Column(name = "MAIN_ELGB_RECEIVABLE_FLAG")
    private Boolean mainElgbReceivableFlag;

    @Column(name = "MAIN_ELGB_SECURITY_FLAG")
    private Boolean mainElgbSecurityFlag;

    @Column(name = "MAIN_ELGB_VALUATION_FLAG")
    private Boolean mainElgbValuationFlag;

    /**
     * Column is IS_MARKED_FOR_TERMINATION; the getter isMarkedForTermination reports a stored null
     * as false.
     */
    @Column(name = "IS_MARKED_FOR_TERMINATION")
    private Boolean markedForTermination;

    /**
     * Inverse side owned by ModelingCollateralRelation.collateral and excluded from revisions.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<ModelingCollateralRelation> modelingCollateralRelations = new HashSet<>();

    @Column(name = "NOTE", length = 4000)
    private String note;

    @Column(name = "NOTIFICATIONO_OF_TERMINATION_SENT")
    private Boolean notificationoOfTerminationSent;

    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<OtherAgreement> otherAgreements = new HashSet<>();

    /**
     * Held as text, so leading zeros and separators in the entry number are kept as entered.
     */
    @Column(name = "PLEDGE_REGISTRAR_ENTRY_NO")
    private String pledgeRegistrarEntryNo;

    @Column(name = "PLEDGE_REGISTRAR_NAME")
    private String pledgeRegistrarName;

    /**
     * Nine lazily fetched links to printout containers start here; each owns its own foreign key
     * column, any can be null, and each loads separately on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_BOND_DETAILS_CONTAINER_ID")
    private PrnBondDetailsContainer prnBondDetailsContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_CORP_COMP_SHARE_PLEDGE_AGRM_CONTAINER_ID")
    private PrnCorpCompSharePledgeAgrmContainer prnCorpCompSharePledgeAgrmContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_CORP_MOVABLE_PLEDGE_AGR_CONTAINER_ID")
    private PrnCorpMovablePledgeAgrContainer prnCorpMovablePledgeAgrContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_FUTURE_PLEDGE_CONTAINER_ID")
    private PrnFuturePledgeContainer prnFuturePledgeContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_RE_ITEM_PLEDGE_SHARE_CONTAINER_ID")
    private PrnREItemPledgeShareContainer prnREItemPledgeShareContainer;

    /**
     * Field and accessors are named prnRecPAgContainer while the type is
     * PrnCorpRecPledgeAgrmContainer and the column PRN_REC_P_AG_CONTAINER_ID, so a search by type
     * name does not reach the accessor names.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_REC_P_AG_CONTAINER_ID")
    private PrnCorpRecPledgeAgrmContainer prnRecPAgContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_SEC_LOANS_CONTAINER_ID")
    private PrnSecuredLoansContainer prnSecLoansContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_SECURITY_PLEDGE_CONTAINER_ID")
    private PrnSecurityPledgeContainer prnSecurityPledgeContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_SUBORDINATE_DETAILS_CONTAINER_ID")
    private PrnSubordinateDetailsContainer prnSubordinateDetailsContainer;

    /**
     * Column is RANK_ with a trailing underscore; it is a separate value from eligibilityRank, and
     * the same scale rule for BigDecimal equals applies.
     */
    @Column(name = "RANK_")
    private BigDecimal rank;

    /**
     * Inverse side owned by RelationChangeItem.collateral and excluded from revisions.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<RelationChangeItem> relationChangeItems = new HashSet<>();

    @Column(name = "RELEASE_OF_COLLATERAL_BY_USER")
    private Boolean releaseOfCollateralByUser;

    /**
     * Read through isRelevantFor1stRank, which reports null as false.
     */
    @Column(name = "RELEVANT_FOR1ST_RANK")
    private Boolean relevantFor1stRank;

    @Column(name = "REPAYMENT_VEHICLE")
    private String repaymentVehicle;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SEAL_DATE")
    private Date sealDate;

    @Column(name = "SECURING_OTHER_FUTURE_LOANS")
    private String securingOtherFutureLoans;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SIGNED_DATE")
    private Date signedDate;

    /**
     * Neither sourceID nor sourceSystemID has a uniqueness rule in this mapping.
     */
    @Column(name = "SOURCE_ID")
    private String sourceID;

    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemID;

    @Column(name = "START_EXTERNAL_WORKFLOW")
    private Boolean startExternalWorkflow;

    @Column(name = "SUBJECT_OF_THE_LOAN")
    private Boolean subjectOfTheLoan;

    /**
     * Stored flag with no link in the mapping to the transient synchronizationCollaterals set
     * below; changing one leaves the other as it was.
     */
    @Column(name = "SYNCHRONIZATION_COLLATERAL")
    private Boolean synchronizationCollateral;

    /**
     * Not stored: each new or loaded instance starts with an empty set. HashSet membership depends
     * on how Collateral defines equals and hashCode, so adding the same collateral twice is
     * ignored only if those methods treat the two as equal.
     */
    @Transient
    private Set<Collateral> synchronizationCollaterals = new HashSet<>();

    /**
     * Transient and without an initializer, so it stays null until a caller sets it, unlike the
     * sibling transient sets, which start empty. Keys are looked up through Collateral's equals
     * and hashCode.
     */
    @Transient
    private Map<Collateral, Boolean> synchronizeSyndicates;

    @Column(name = "SYNDICATE_CS_PERCENTAGE")
    private BigDecimal syndicateCSPercentage;

    @Column(name = "SYNDICATED_CS_IS_AGENT")
    private Boolean syndicatedCSIsAgent;

    @Column(name = "SYNDICATED_LOAN")
    private Boolean syndicatedLoan;

    /**
     * Owning lazy link in SYNDICATION_AGENT_ID, independent of syndicationPartners: nothing here
     * requires the agent to be one of the partners.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SYNDICATION_AGENT_ID")
    private SyndicationPartner syndicationAgent;

    /**
     * Inverse side owned by SyndicationPartner.collateral, kept out of revisions.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateral")
    private Set<SyndicationPartner> syndicationPartners = new HashSet<>();

    /**
     * Not stored: documents placed here are lost on reload and set no document's
     * actualPrimaryOfCollateral.
     */
    @Transient
    private Set<Document> tempPrimaryDocuments = new HashSet<>();

    /**
     * Transient and empty on each new or loaded instance; nothing here stops a collateral from
     * being in both this set and synchronizationCollaterals.
     */
    @Transient
    private Set<Collateral> unsynchronizationCollaterals = new HashSet<>();

    /**
     * Three validity dates start here; each is its own column with time of day, and none is
     * derived from another in this class.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO_FOR_FUTURE_RECEIVABLES")
    private Date validToForFutureReceivables;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO_FOR_OTHER_FUTURE_REC")
    private Date validToForOtherFutureRec;

    /**
     * Returns the field itself, not a copy, so changes made through it alter this entity's set;
     * because the set is an inverse side, those changes are not written to the database.
     */
    public Set<Document> getActualPrimaryDocuments() {
        return actualPrimaryDocuments;
    }

    /**
     * Replaces the set reference outright; passing null makes later getter calls return null
     * instead of an empty set.
     */
    public void setActualPrimaryDocuments(Set<Document> actualPrimaryDocuments) {
        this.actualPrimaryDocuments = actualPrimaryDocuments;
    }

    public CollateralAllocationResult getActualResult() {
        return actualResult;
    }

    public void setActualResult(CollateralAllocationResult actualResult) {
        this.actualResult = actualResult;
    }

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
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

    public Set<CollateralActivationDocumentSettings> getCollateralActivationDocumentSettings() {
        return collateralActivationDocumentSettings;
    }

    /**
     * Replacing the set on a managed instance makes Hibernate treat the collection as new, which
     * for this owning many-to-many rewrites its join rows on flush; changing the returned set in
     * place avoids that.
     */
    public void setCollateralActivationDocumentSettings(Set<CollateralActivationDocumentSettings> collateralActivationDocumentSettings) {
        this.collateralActivationDocumentSettings = collateralActivationDocumentSettings;
    }

    /**
     * Touching the returned object outside an open persistence context can throw, since the link
     * is loaded lazily.
     */
    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    /**
     * Returns the wrapper as stored, so when the flag was never set, unboxing the result in a test
     * such as if (getCollateralEligibility()) throws NullPointerException.
     */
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

    public Boolean getCollateralTerminationMethod() {
        return collateralTerminationMethod;
    }

    public void setCollateralTerminationMethod(Boolean collateralTerminationMethod) {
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

    /**
     * Null on any new or freshly loaded instance until a caller sets it, because the field is
     * transient and has no initializer.
     */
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

    /**
     * Returns the live inverse set; adding to it without updating Document.collaterals changes
     * only memory.
     */
    public Set<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(Set<Document> documents) {
        this.documents = documents;
    }

    /**
     * Returns the stored Date object, so calling setTime on the result changes this entity's value
     * too.
     */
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

    public Boolean getElgbDPAuthPay() {
        return elgbDPAuthPay;
    }

    public void setElgbDPAuthPay(Boolean elgbDPAuthPay) {
        this.elgbDPAuthPay = elgbDPAuthPay;
    }

    public Boolean getElgbDPUncondIrrev() {
        return elgbDPUncondIrrev;
    }

    public void setElgbDPUncondIrrev(Boolean elgbDPUncondIrrev) {
        this.elgbDPUncondIrrev = elgbDPUncondIrrev;
    }

    public Date getElgbDateLegOpinion() {
        return elgbDateLegOpinion;
    }

    public void setElgbDateLegOpinion(Date elgbDateLegOpinion) {
        this.elgbDateLegOpinion = elgbDateLegOpinion;
    }

    public String getElgbDocType() {
        return elgbDocType;
    }

    public void setElgbDocType(String elgbDocType) {
        this.elgbDocType = elgbDocType;
    }

    public Boolean getElgbEnfDocumentation() {
        return elgbEnfDocumentation;
    }

    public void setElgbEnfDocumentation(Boolean elgbEnfDocumentation) {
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

    public Boolean getElgbGDirect() {
        return elgbGDirect;
    }

    public void setElgbGDirect(Boolean elgbGDirect) {
        this.elgbGDirect = elgbGDirect;
    }

    public Boolean getElgbGEligibleGuarantor() {
        return elgbGEligibleGuarantor;
    }

    public void setElgbGEligibleGuarantor(Boolean elgbGEligibleGuarantor) {
        this.elgbGEligibleGuarantor = elgbGEligibleGuarantor;
    }

    public Boolean getElgbGEligibleGuarantorBeforeModification() {
        return elgbGEligibleGuarantorBeforeModification;
    }

    public void setElgbGEligibleGuarantorBeforeModification(Boolean elgbGEligibleGuarantorBeforeModification) {
        this.elgbGEligibleGuarantorBeforeModification = elgbGEligibleGuarantorBeforeModification;
    }

    public Date getElgbGEligibleGuarantorManualChange() {
        return elgbGEligibleGuarantorManualChange;
    }

    public void setElgbGEligibleGuarantorManualChange(Date elgbGEligibleGuarantorManualChange) {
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

    public Boolean getElgbGRatingComparison() {
        return elgbGRatingComparison;
    }

    public void setElgbGRatingComparison(Boolean elgbGRatingComparison) {
        this.elgbGRatingComparison = elgbGRatingComparison;
    }

    public Boolean getElgbIndependOnRepayLoan() {
        return elgbIndependOnRepayLoan;
    }

    public void setElgbIndependOnRepayLoan(Boolean elgbIndependOnRepayLoan) {
        this.elgbIndependOnRepayLoan = elgbIndependOnRepayLoan;
    }

    public Boolean getElgbOpenPledge() {
        return elgbOpenPledge;
    }

    public void setElgbOpenPledge(Boolean elgbOpenPledge) {
        this.elgbOpenPledge = elgbOpenPledge;
    }

    public Boolean getElgbProperProviderRating() {
        return elgbProperProviderRating;
    }

    public void setElgbProperProviderRating(Boolean elgbProperProviderRating) {
        this.elgbProperProviderRating = elgbProperProviderRating;
    }

    public Boolean getElgbRepaymentVehicle() {
        return elgbRepaymentVehicle;
    }

    public void setElgbRepaymentVehicle(Boolean elgbRepaymentVehicle) {
        this.elgbRepaymentVehicle = elgbRepaymentVehicle;
    }

    public Boolean getElgbSENoMismatch() {
        return elgbSENoMismatch;
    }

    public void setElgbSENoMismatch(Boolean elgbSENoMismatch) {
        this.elgbSENoMismatch = elgbSENoMismatch;
    }

    public BigDecimal getEligibilityRank() {
        return eligibilityRank;
    }

    public void setEligibilityRank(BigDecimal eligibilityRank) {
        this.eligibilityRank = eligibilityRank;
    }

    /**
     * Returns FALSE unless a caller has set another value; the result is null only after
     * setEnableTermination(null).
     */
    public Boolean getEnableTermination() {
        return enableTermination;
    }

    /**
     * Accepts null, which replaces the FALSE default; code that unboxes this value afterwards then
     * throws NullPointerException.
     */
    public void setEnableTermination(Boolean enableTermination) {
        this.enableTermination = enableTermination;
    }

    public Boolean getEnableTransition() {
        return enableTransition;
    }

    public void setEnableTransition(Boolean enableTransition) {
        this.enableTransition = enableTransition;
    }

    public Boolean getEnforceable() {
        return enforceable;
    }

    public void setEnforceable(Boolean enforceable) {
        this.enforceable = enforceable;
    }

    public Boolean getExtRegistrNeeded() {
        return extRegistrNeeded;
    }

    public void setExtRegistrNeeded(Boolean extRegistrNeeded) {
        this.extRegistrNeeded = extRegistrNeeded;
    }

    public Boolean getExtRegistrationDone() {
        return extRegistrationDone;
    }

    public void setExtRegistrationDone(Boolean extRegistrationDone) {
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

    /**
     * Boolean.TRUE.equals maps null and false alike to false: a stored null reads as false here,
     * but the field keeps its null, so saving does not turn it into false.
     */
    public boolean isFloatingCollateral() {
        return Boolean.TRUE.equals(floatingCollateral);
    }

    /**
     * Takes a Boolean, so null can be stored even though the getter never reports it.
     */
    public void setFloatingCollateral(Boolean floatingCollateral) {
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

    /**
     * Live inverse set of CollateralHistory records; records are linked through their entity
     * field, not by adding them here.
     */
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

    /**
     * Null when unset; arithmetic such as add on the result needs a null check first.
     */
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

    public Date getLienCreatedInfoDate() {
        return lienCreatedInfoDate;
    }

    public void setLienCreatedInfoDate(Date lienCreatedInfoDate) {
        this.lienCreatedInfoDate = lienCreatedInfoDate;
    }

    /**
     * Null when unset; this value and its BCCY companion are returned independently.
     */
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

    /**
     * Live inverse set owned by LoanCollateralLink.collateral; changes here alone are not stored.
     */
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

    public Boolean getMainElgbDepositFlag() {
        return mainElgbDepositFlag;
    }

    public void setMainElgbDepositFlag(Boolean mainElgbDepositFlag) {
        this.mainElgbDepositFlag = mainElgbDepositFlag;
    }

    public Boolean getMainElgbEnforceabilityFlag() {
        return mainElgbEnforceabilityFlag;
    }

    public void setMainElgbEnforceabilityFlag(Boolean mainElgbEnforceabilityFlag) {
        this.mainElgbEnforceabilityFlag = mainElgbEnforceabilityFlag;
    }

    public Boolean getMainElgbGeneralFlag() {
        return mainElgbGeneralFlag;
    }

    public void setMainElgbGeneralFlag(Boolean mainElgbGeneralFlag) {
        this.mainElgbGeneralFlag = mainElgbGeneralFlag;
    }

    public Boolean getMainElgbGuaranteeFlag() {
        return mainElgbGuaranteeFlag;
    }

    public void setMainElgbGuaranteeFlag(Boolean mainElgbGuaranteeFlag) {
        this.mainElgbGuaranteeFlag = mainElgbGuaranteeFlag;
    }

    public Boolean getMainElgbInsuranceFlag() {
        return mainElgbInsuranceFlag;
    }

    public void setMainElgbInsuranceFlag(Boolean mainElgbInsuranceFlag) {
        this.mainElgbInsuranceFlag = mainElgbInsuranceFlag;
    }

    public Boolean getMainElgbMonValFlag() {
        return mainElgbMonValFlag;
    }

    public void setMainElgbMonValFlag(Boolean mainElgbMonValFlag) {
        this.mainElgbMonValFlag = mainElgbMonValFlag;
    }

    public Boolean getMainElgbMonitoringFlag() {
        return mainElgbMonitoringFlag;
    }

    public void setMainElgbMonitoringFlag(Boolean mainElgbMonitoringFlag) {
        this.mainElgbMonitoringFlag = mainElgbMonitoringFlag;
    }

    public Boolean getMainElgbNoCorrelation() {
        return mainElgbNoCorrelation;
    }

    public void setMainElgbNoCorrelation(Boolean mainElgbNoCorrelation) {
        this.mainElgbNoCorrelation = mainElgbNoCorrelation;
    }

    public Boolean getMainElgbOtherFlag() {
        return mainElgbOtherFlag;
    }

    public void setMainElgbOtherFlag(Boolean mainElgbOtherFlag) {
        this.mainElgbOtherFlag = mainElgbOtherFlag;
    }

    public Boolean getMainElgbRealEstateFlag() {
        return mainElgbRealEstateFlag;
    }

    public void setMainElgbRealEstateFlag(Boolean mainElgbRealEstateFlag) {
        this.mainElgbRealEstateFlag = mainElgbRealEstateFlag;
    }

    public Boolean getMainElgbReceivableFlag() {
        return mainElgbReceivableFlag;
    }

    public void setMainElgbReceivableFlag(Boolean mainElgbReceivableFlag) {
        this.mainElgbReceivableFlag = mainElgbReceivableFlag;
    }

    public Boolean getMainElgbSecurityFlag() {
        return mainElgbSecurityFlag;
    }

    public void setMainElgbSecurityFlag(Boolean mainElgbSecurityFlag) {
        this.mainElgbSecurityFlag = mainElgbSecurityFlag;
    }

    public Boolean getMainElgbValuationFlag() {
        return mainElgbValuationFlag;
    }

    public void setMainElgbValuationFlag(Boolean mainElgbValuationFlag) {
        this.mainElgbValuationFlag = mainElgbValuationFlag;
    }

    /**
     * Returns false both for a stored false and for null, e.g. a row where
     * IS_MARKED_FOR_TERMINATION is empty reads as not marked.
     */
    public boolean isMarkedForTermination() {
        return Boolean.TRUE.equals(markedForTermination);
    }

    public void setMarkedForTermination(Boolean markedForTermination) {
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

    /**
     * Returns the wrapper, which is null when the flag was never set.
     */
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

    /**
     * Compare ranks with compareTo, since equals treats 2 and 2.00 as different.
     */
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

    public Boolean getReleaseOfCollateralByUser() {
        return releaseOfCollateralByUser;
    }

    public void setReleaseOfCollateralByUser(Boolean releaseOfCollateralByUser) {
        this.releaseOfCollateralByUser = releaseOfCollateralByUser;
    }

    /**
     * Stored null and false both read as false here.
     */
    public boolean isRelevantFor1stRank() {
        return Boolean.TRUE.equals(relevantFor1stRank);
    }

    public void setRelevantFor1stRank(Boolean relevantFor1stRank) {
        this.relevantFor1stRank = relevantFor1stRank;
    }

    public String getRepaymentVehicle() {
        return repaymentVehicle;
    }

    public void setRepaymentVehicle(String repaymentVehicle) {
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

    /**
     * Plain string; null when the collateral has no source id set.
     */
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

    public Boolean getStartExternalWorkflow() {
        return startExternalWorkflow;
    }

    public void setStartExternalWorkflow(Boolean startExternalWorkflow) {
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

    /**
     * Empty after each load because the set is transient; changes to it are never written to the
     * database.
     */
    public Set<Collateral> getSynchronizationCollaterals() {
        return synchronizationCollaterals;
    }

    public void setSynchronizationCollaterals(Set<Collateral> synchronizationCollaterals) {
        this.synchronizationCollaterals = synchronizationCollaterals;
    }

    /**
     * Can return null, since the field starts null; callers must check before calling get or
     * containsKey.
     */
    public Map<Collateral, Boolean> getSynchronizeSyndicates() {
        return synchronizeSyndicates;
    }

    /**
     * Stores the given map reference; later changes to that map by the caller show through this
     * getter.
     */
    public void setSynchronizeSyndicates(Map<Collateral, Boolean> synchronizeSyndicates) {
        this.synchronizeSyndicates = synchronizeSyndicates;
    }

    public BigDecimal getSyndicateCSPercentage() {
        return syndicateCSPercentage;
    }

    public void setSyndicateCSPercentage(BigDecimal syndicateCSPercentage) {
        this.syndicateCSPercentage = syndicateCSPercentage;
    }

    public Boolean getSyndicatedCSIsAgent() {
        return syndicatedCSIsAgent;
    }

    public void setSyndicatedCSIsAgent(Boolean syndicatedCSIsAgent) {
        this.syndicatedCSIsAgent = syndicatedCSIsAgent;
    }

    public Boolean getSyndicatedLoan() {
        return syndicatedLoan;
    }

    public void setSyndicatedLoan(Boolean syndicatedLoan) {
        this.syndicatedLoan = syndicatedLoan;
    }

    /**
     * Lazily loaded; reading the agent's fields needs an open persistence context.
     */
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

    /**
     * Transient set, empty after each load; its contents do not reach the database.
     */
    public Set<Document> getTempPrimaryDocuments() {
        return tempPrimaryDocuments;
    }

    public void setTempPrimaryDocuments(Set<Document> tempPrimaryDocuments) {
        this.tempPrimaryDocuments = tempPrimaryDocuments;
    }

    /**
     * Empty after each load; like its sibling, it is not stored.
     */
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

    /**
     * Returns the mutable Date held by the entity, so changing it in place also changes this
     * entity's value.
     */
    public Date getValidToForOtherFutureRec() {
        return validToForOtherFutureRec;
    }

    public void setValidToForOtherFutureRec(Date validToForOtherFutureRec) {
        this.validToForOtherFutureRec = validToForOtherFutureRec;
    }
}
