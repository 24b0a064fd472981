/*
 * Maps an asset to CMS_COLLATERAL_ASSET, the root of a joined inheritance tree, in which each
 * subclass keeps its own columns in its own table, joined to this one by id. Envers audits the
 * asset but stores only the ids of related entities, and each collection is left out of auditing.
 * Business history records go to CollateralAssetHistory. The asset links to its allocation cluster
 * and results, its modeling, change items and relations, its valuations, reductions, insurances
 * and documents, and its child assets, and it carries transient values from callers to the save.
 * Its helper methods give the modeling, the allocation graph and the cluster queries fixed answers
 * about it.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.VisibleEntityIdOwner;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.audit.AuditedBusinessHistory;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.history.EvaluationHistory;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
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
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.Hibernate;

@Entity
@Table(name = "CMS_COLLATERAL_ASSET")
@Inheritance(strategy = InheritanceType.JOINED)
@AuditedBusinessHistory(CollateralAssetHistory.class)
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class CollateralAsset extends CSDynamicBaseEntity implements AttachableToModel<AssetChangeItem>, CollateralAssetHistoryItem, VisibleEntityIdOwner, BusinessHistoryHolder<CollateralAssetHistory> {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant carries its lower-case text, and getText and getStatus both return it, so
     * callers may use either when comparing with a stored value.
     */
    public enum AssetStateInModelingsEnum {
        EXISTING("existing"), NEW_PROPOSAL("new_proposal"), NEW_FOR_APPROVAL("new_for_approval"), NEW_APPROVED("new_approved"), CHANGE_PROPOSAL("change_proposal"), CHANGE_FOR_APPROVAL("change_for_approval"), CHANGE_APPROVED("change_approved"), RELEASE_PROPOSAL("release_proposal"), RELEASE_FOR_APPROVAL("release_for_approval"), RELEASE_APPROVED("release_approved");

        private final String text;

        AssetStateInModelingsEnum(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Returns the same string as getText.
         */
        public String getStatus() {
            return text;
        }
    }

    @Column(name = "ACTUAL_HAIRCUT")
    private BigDecimal actualHaircut;

    /**
     * Lazy, so it stays a proxy until first used, and touching it outside an open session can
     * fail. Because the class uses NOT_AUDITED for relation targets, audit revisions keep only the
     * id of the linked result, not its state.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_RESULT_ID")
    private AssetAllocationResult actualResult;

    /**
     * Cascades PERSIST only, so persisting the asset also persists a new Evaluation placed here,
     * while merge and remove are not passed on to it.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "ACTUAL_VALUATION_ID")
    private Evaluation actualValuation;

    /**
     * XML text capped at 4000 characters by the column; this class does not parse it.
     */
    @Column(name = "AGGREGATED_ATTRIBUTES_XML", length = 4000)
    private String aggregatedAttributesXml;

    /**
     * The cluster the asset belongs to in the allocation, loaded lazily. The getter and setter
     * below have the same signatures as AllocationClusteredEntity's.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_CLUSTER_ID")
    private AllocationCluster allocationCluster;

    @Column(name = "APPROVAL_STATE")
    private String approvalState;

    /**
     * Inverse side of CollateralAssetHistory.entity, mapped in the same way as history below, so
     * both sets hold the same rows. Adding to either set writes nothing, because only the history
     * record's own entity field decides the link.
     */
    @NotAudited
    @OneToMany(mappedBy = "entity")
    private Set<CollateralAssetHistory> assetHistoryRecords = new HashSet<>();

    /**
     * The string that getVisibleEntityId returns.
     */
    @Column(name = "ASSET_ID")
    private String assetId;

    /**
     * Inverse side, so an item joins this asset only through its own asset field.
     */
    @NotAudited
    @OneToMany(mappedBy = "asset")
    private Set<CollateralAssetItem> assetItems = new HashSet<>();

    @Column(name = "ASSET_NAME")
    private String assetName;

    @Column(name = "BANK_CODE")
    private String bankCode;

    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    @Column(name = "BASE_VALUE_BCCY")
    private BigDecimal baseValueBCCY;

    @Column(name = "BREACH_OF_ROTATION")
    private Boolean breachOfRotation;

    @Column(name = "CALCULATED_MONITORING_FREQUENCY")
    private String calculatedMonitoringFrequency;

    @Column(name = "CALCULATED_REVALUATION_FREQUENCY")
    private String calculatedRevaluationFrequency;

    @Column(name = "CEILING_TYPE")
    private String ceilingType;

    /**
     * Child assets whose parentCollateralAsset points here. Because this is the inverse side of
     * that field, a child moves by setting its parentCollateralAsset, not by changing this set.
     */
    @NotAudited
    @OneToMany(mappedBy = "parentCollateralAsset")
    private Set<CollateralAsset> collateralAsset = new HashSet<>();

    /**
     * Change items whose collateralAsset field points here; getAttrNameInChangeItem names that
     * same field.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<AssetChangeItem> collateralAssetChangeItem = new HashSet<>();

    @Column(name = "COLLATERAL_DESCRIPTOR_ID")
    private String collateralDescriptorId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_TYPE_SETTINGS_ID")
    private CollateralSubtypeSettings collateralTypeSettings;

    /**
     * Collaterals whose collateralAsset field points here. Because this is the inverse side, a
     * collateral is attached by setting that field on the Collateral.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<Collateral> collaterals = new HashSet<>();

    /**
     * A Long, not a Date; this mapping does not fix its unit.
     */
    @Column(name = "CRE_TIME")
    private Long creTime;

    @Column(name = "CURRENCY")
    private String currency;

    /**
     * Only an id, with no association, so loading the asset never loads an issuer entity.
     */
    @Column(name = "CURRENT_ISSUER_ID")
    private Long currentIssuerId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CURRENT_ISSUER_RATING_DATE")
    private Date currentIssuerRatingDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CURRENT_MODELING_ID")
    private ModelingEntity currentModeling;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_EXPECTED_MONITORING")
    private Date dateOfExpectedMonitoring;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_EXPECTED_REVALUATION")
    private Date dateOfExpectedRevaluation;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_LAST_EVALUATION")
    private Date dateOfLastEvaluation;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_LAST_MONITORING")
    private Date dateOfLastMonitoring;

    @Column(name = "DESC_WITH_MAIN_DEBTOR")
    private String descWithMainDebtor;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * Owning side of the many-to-many, so adding or removing a document here inserts or deletes
     * rows in CMS_ASSET_DOC_LINK on flush. ASSETS_ID holds this asset and DOCUMENTS_ID holds the
     * document.
     */
    @NotAudited
    @ManyToMany
    @JoinTable(name = "CMS_ASSET_DOC_LINK", joinColumns = @JoinColumn(name = "ASSETS_ID"), inverseJoinColumns = @JoinColumn(name = "DOCUMENTS_ID"))
    private Set<Document> documents = new HashSet<>();

    @Column(name = "ELGB_BORROWER_ANALYSIS")
    private Boolean elgbBorrowerAnalysis;

    @Column(name = "ELGB_CONCENTRATION")
    private Boolean elgbConcentration;

    @Column(name = "ELGB_COUNTRIES_ONLY")
    private Boolean elgbCountriesOnly;

    @Column(name = "ELGB_DIVERSIFICATION")
    private Boolean elgbDiversification;

    @Column(name = "ELGB_MONITORED_BY_FACTORING_CS")
    private Boolean elgbMonitoredByFactoringCS;

    @Column(name = "FLAG_OVERRIDE_MAX_HAIRCUT")
    private Boolean flagOverrideMaxHaircut;

    /**
     * A null in the column reads as false through isFloatingAsset.
     */
    @Column(name = "FLOATING_ASSET")
    private Boolean floatingAsset;

    @Column(name = "GIVEN_HAIRCUT")
    private BigDecimal givenHaircut;

    /**
     * A stored flag; nothing in this class derives it from the collaterals, so it changes only
     * through its setter.
     */
    @Column(name = "HAS_ACTIVATED_OR_PREACTIVATED_COLLATERAL")
    private Boolean hasActivatedOrPreactivatedCollateral;

    /**
     * Backs getHistory for BusinessHistoryHolder and holds the same rows as assetHistoryRecords.
     */
    @NotAudited
    @OneToMany(mappedBy = "entity")
    private Set<CollateralAssetHistory> history = new HashSet<>();

    @Column(name = "INITIAL_BASE_VALUE")
    private BigDecimal initialBaseValue;

    @Column(name = "INITIAL_BASE_VALUE_BCCY")
    private BigDecimal initialBaseValueBCCY;

    @Column(name = "INITIAL_BASE_VALUE_CURRENCY")
    private String initialBaseValueCurrency;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "INITIAL_VALUATION_DATE")
    private Date initialValuationDate;

    @Column(name = "INITIAL_VALUATION_RATE")
    private BigDecimal initialValuationRate;

    @Column(name = "INSURANCE_COVERAGE_TYPE")
    private String insuranceCoverageType;

    @Column(name = "INSURANCE_NEEDED")
    private Boolean insuranceNeeded;

    /**
     * Owning side of a many-to-many through CMS_COLLATERAL_ASSET_INSURANCES. No join columns are
     * named, so JPA's default naming derives them from the field and entity names.
     */
    @NotAudited
    @ManyToMany
    @JoinTable(name = "CMS_COLLATERAL_ASSET_INSURANCES")
    private Set<Insurance> insurances = new HashSet<>();

    @Column(name = "ISSUER_BEFORE_MODIFICATION")
    private String issuerBeforeModification;

    @Column(name = "LIMIT_FIXED_AMOUNT")
    private BigDecimal limitFixedAmount;

    @Column(name = "LIMIT_FIXED_AMOUNT_BCCY")
    private BigDecimal limitFixedAmountBCCY;

    @Column(name = "LIMIT_PERCENTAGE")
    private BigDecimal limitPercentage;

    /**
     * Inverse side of LoanAssetAllocationResult.collateralAsset, so changing this set writes
     * nothing.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<LoanAssetAllocationResult> loanAssetAllResults = new HashSet<>();

    @Column(name = "MAXIMUM_ASSET_ECONOMIC_VALIDITY")
    private Integer maximumAssetEconomicValidity;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MIN_DEFAULT_DATE")
    private Date minDefaultDate;

    /**
     * Inverse side of ModelingAssetRelation.collateralAsset; a relation is linked through that
     * field.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<ModelingAssetRelation> modelingAssetRelations = new HashSet<>();

    @Column(name = "MODELING_BASE_VALUE")
    private BigDecimal modelingBaseValue;

    @Column(name = "MONITORING_FREQUENCY")
    private String monitoringFrequency;

    /** Carried from the caller to CollateralAssetManagerBean.save(asset, model, ctx), which saves the item itself. */
    @Transient
    private AssetChangeItem newlyCreatedAssetChangeItem;

    /**
     * Transient, like the asset change item above, so it exists only in this instance and is gone
     * after the asset is loaded again.
     */
    @Transient
    private CollateralChangeItem newlyCreatedCollateralChangeItem;

    @Column(name = "NEXT_ROTATION")
    private Boolean nextRotation;

    @Column(name = "OWNER_STATEMENT")
    private Boolean ownerStatement;

    /**
     * Owning side of the parent-child tree: setting it writes PARENT_COLLATERAL_ASSET_ID. A parent
     * that is already loaded does not see the child in its collateralAsset set until that set is
     * read again.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_COLLATERAL_ASSET_ID")
    private CollateralAsset parentCollateralAsset;

    /**
     * A null in the column reads as false through isReactivation.
     */
    @Column(name = "REACTIVATION")
    private Boolean reactivation;

    @Column(name = "REALIZABLE_VALUE")
    private BigDecimal realizableValue;

    @Column(name = "REALIZABLE_VALUE_BCCY")
    private BigDecimal realizableValueBCCY;

    /**
     * Inverse side of RealizationRevenue.asset, so revenues are attached through that field.
     */
    @NotAudited
    @OneToMany(mappedBy = "asset")
    private Set<RealizationRevenue> realizations = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REALIZED_DATE")
    private Date realizedDate;

    @Column(name = "REALIZED_STATUS")
    private String realizedStatus;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REALIZED_STATUS_CHANGE")
    private Date realizedStatusChange;

    @Column(name = "REDUCED_BASE_VALUE")
    private BigDecimal reducedBaseValue;

    @Column(name = "REDUCTION_PERCENTAGE")
    private BigDecimal reductionPercentage;

    /**
     * Inverse side of Reduction.collateralAsset, so reductions are attached through that field.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<Reduction> reductions = new HashSet<>();

    @Column(name = "REVALUATION_FREQUENCY")
    private String revaluationFrequency;

    /**
     * Transient, so the chosen loan is held only in memory and is never stored with the asset.
     */
    @Transient
    private BasicLoan selectedLoan;

    @Column(name = "SOURCE_ASSET_ID_IN_REQUEST")
    private String sourceAssetIdInRequest;

    @Column(name = "SOURCE_ID")
    private String sourceID;

    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemID;

    /**
     * Inverse side of ThirdPartyPledge.collateralAsset, so pledges are attached through that
     * field.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<ThirdPartyPledge> thirdPartyPledges = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "USER_SET_DATE_OF_EXP_REV")
    private Date userSetDateOfExpRev;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "USER_SET_DATE_OF_MONITORING")
    private Date userSetDateOfMonitoring;

    @Column(name = "USER_SET_MONITORING_PERIOD")
    private String userSetMonitoringPeriod;

    @Column(name = "USER_SET_REV_PERIOD")
    private String userSetRevPeriod;

    /**
     * Three nullable flags; their getters return the Boolean unchanged, so null reaches callers.
     */
    @Column(name = "VALID_INSURANCE")
    private Boolean validInsurance;

    @Column(name = "VALID_MONITORING")
    private Boolean validMonitoring;

    @Column(name = "VALID_VALUATION")
    private Boolean validValuation;

    /**
     * Inverse side of EvaluationHistory.collateralAsset; this set is read-only from the asset's
     * side.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset")
    private Set<EvaluationHistory> valuationHistoryRecords = new HashSet<>();

    /**
     * Inverse side with cascade PERSIST: a new Evaluation added here is persisted along with the
     * asset, but its foreign key is written only if the Evaluation's own collateralAsset field is
     * set.
     */
    @NotAudited
    @OneToMany(mappedBy = "collateralAsset", cascade = CascadeType.PERSIST)
    private Set<Evaluation> valuations = new HashSet<>();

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

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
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

    /**
     * Like every collection getter here, it returns the mapped set itself, so changes made through
     * it show at once in this instance.
     */
    public Set<CollateralAssetHistory> getAssetHistoryRecords() {
        return assetHistoryRecords;
    }

    public void setAssetHistoryRecords(Set<CollateralAssetHistory> assetHistoryRecords) {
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

    public Boolean getBreachOfRotation() {
        return breachOfRotation;
    }

    public void setBreachOfRotation(Boolean breachOfRotation) {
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

    public Boolean getElgbConcentration() {
        return elgbConcentration;
    }

    public void setElgbConcentration(Boolean elgbConcentration) {
        this.elgbConcentration = elgbConcentration;
    }

    public Boolean getElgbCountriesOnly() {
        return elgbCountriesOnly;
    }

    public void setElgbCountriesOnly(Boolean elgbCountriesOnly) {
        this.elgbCountriesOnly = elgbCountriesOnly;
    }

    public Boolean getElgbDiversification() {
        return elgbDiversification;
    }

    public void setElgbDiversification(Boolean elgbDiversification) {
        this.elgbDiversification = elgbDiversification;
    }

    public Boolean getElgbMonitoredByFactoringCS() {
        return elgbMonitoredByFactoringCS;
    }

    public void setElgbMonitoredByFactoringCS(Boolean elgbMonitoredByFactoringCS) {
        this.elgbMonitoredByFactoringCS = elgbMonitoredByFactoringCS;
    }

    public Boolean getFlagOverrideMaxHaircut() {
        return flagOverrideMaxHaircut;
    }

    public void setFlagOverrideMaxHaircut(Boolean flagOverrideMaxHaircut) {
        this.flagOverrideMaxHaircut = flagOverrideMaxHaircut;
    }

    /**
     * Returns a primitive, so the three states of the column fold into two: null and false both
     * give false.
     */
    public boolean isFloatingAsset() {
        return Boolean.TRUE.equals(floatingAsset);
    }

    /**
     * Takes a Boolean, so null can still be stored even though isFloatingAsset never returns it.
     */
    public void setFloatingAsset(Boolean floatingAsset) {
        this.floatingAsset = floatingAsset;
    }

    public BigDecimal getGivenHaircut() {
        return givenHaircut;
    }

    public void setGivenHaircut(BigDecimal givenHaircut) {
        this.givenHaircut = givenHaircut;
    }

    public Boolean getHasActivatedOrPreactivatedCollateral() {
        return hasActivatedOrPreactivatedCollateral;
    }

    public void setHasActivatedOrPreactivatedCollateral(Boolean hasActivatedOrPreactivatedCollateral) {
        this.hasActivatedOrPreactivatedCollateral = hasActivatedOrPreactivatedCollateral;
    }

    /**
     * Holds the same rows as getAssetHistoryRecords, read through the separate history mapping.
     */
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

    public String getInsuranceCoverageType() {
        return insuranceCoverageType;
    }

    /**
     * The String form of the setter; the overload at the end of the class takes the enum and
     * stores its text.
     */
    public void setInsuranceCoverageType(String insuranceCoverageType) {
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

    public Integer getMaximumAssetEconomicValidity() {
        return maximumAssetEconomicValidity;
    }

    public void setMaximumAssetEconomicValidity(Integer maximumAssetEconomicValidity) {
        this.maximumAssetEconomicValidity = maximumAssetEconomicValidity;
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

    public Boolean getNextRotation() {
        return nextRotation;
    }

    public void setNextRotation(Boolean nextRotation) {
        this.nextRotation = nextRotation;
    }

    public Boolean getOwnerStatement() {
        return ownerStatement;
    }

    public void setOwnerStatement(Boolean ownerStatement) {
        this.ownerStatement = ownerStatement;
    }

    public CollateralAsset getParentCollateralAsset() {
        return parentCollateralAsset;
    }

    public void setParentCollateralAsset(CollateralAsset parentCollateralAsset) {
        this.parentCollateralAsset = parentCollateralAsset;
    }

    /**
     * Null and false both give false, the same as isFloatingAsset.
     */
    public boolean isReactivation() {
        return Boolean.TRUE.equals(reactivation);
    }

    public void setReactivation(Boolean reactivation) {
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

    public Boolean getValidInsurance() {
        return validInsurance;
    }

    public void setValidInsurance(Boolean validInsurance) {
        this.validInsurance = validInsurance;
    }

    public Boolean getValidMonitoring() {
        return validMonitoring;
    }

    public void setValidMonitoring(Boolean validMonitoring) {
        this.validMonitoring = validMonitoring;
    }

    public Boolean getValidValuation() {
        return validValuation;
    }

    public void setValidValuation(Boolean validValuation) {
        this.validValuation = validValuation;
    }

    public Set<EvaluationHistory> getValuationHistoryRecords() {
        return valuationHistoryRecords;
    }

    public void setValuationHistoryRecords(Set<EvaluationHistory> valuationHistoryRecords) {
        this.valuationHistoryRecords = valuationHistoryRecords;
    }

    public Set<Evaluation> getValuations() {
        return valuations;
    }

    public void setValuations(Set<Evaluation> valuations) {
        this.valuations = valuations;
    }

    /**
     * Compares the state with a literal that matches Collateral.States.TERMINATED's text; the
     * literal comes first, so a null state gives false.
     */
    public boolean isTerminated() {
        return "terminated".equals(getState());
    }

    /**
     * Returns the fixed ASSET kind for this class and for every subclass, without looking up the
     * runtime class.
     */
    public GraphElement getGraphElement() {
        return GraphElement.ASSET;
    }

    /**
     * Together with getAttrNameInChangeItem, it tells the modeling code which change-item entity
     * records this asset and which field holds it. Here that is AssetChangeItem.collateralAsset,
     * the same field the collateralAssetChangeItem set is mapped by.
     */
    public Class<AssetChangeItem> getChangeItemClass() {
        return AssetChangeItem.class;
    }

    public String getAttrNameInChangeItem() {
        return "collateralAsset";
    }

    /**
     * The visible id is the assetId column, which can be null until it is set.
     */
    public String getVisibleEntityId() {
        return getAssetId();
    }

    /** Whether the (unproxied) asset is of the given kind. */
    public boolean instanceOf(Class<?> clazz) {
        // Hibernate.getClass unwraps a lazy proxy to its real class. For example, take a lazy
        // parent asset whose row is of subclass X: the proxy extends only CollateralAsset, so
        // "parent instanceof X" is false, while instanceOf(X.class) is true.
        return clazz.isAssignableFrom(Hibernate.getClass(this));
    }

    public Object[] getObjectArrayRepresentation() {
        // A single element, the id; for example, asset 7 gives {7}. Collaterals add their asset's
        // id as a second element.
        return new Object[] {getId()};
    }

    public CollateralAsset getAsset() {
        // Returns this object itself. When called through a lazy proxy, the call runs on the real
        // instance, so the result is that instance and not the proxy.
        return this;
    }

    /** Stores the coverage type by its text. */
    public void setInsuranceCoverageType(Insurance.CoverageTypes insuranceCoverageType) {
        // Null clears the column; otherwise the enum's text is stored. A call with a bare null
        // argument does not compile, because it matches both overloads, so cast the null to the
        // type you mean.
        this.insuranceCoverageType = insuranceCoverageType == null ? null : insuranceCoverageType.getText();
    }
}
