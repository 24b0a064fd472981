/*
 * Persists the InternalDocument subtype of Document as a wide set of nullable columns:
 * verification flags, counts, money amounts with their currency and percent, contract numbers and
 * dates, and template data. It also links to one ELNNV and one PrnFutureOwnerContainer, to
 * co-owners and insurances through two join tables, and to pledge containers and signatures
 * through inverse collections. Only the pledge containers are fetched eagerly and cascaded on
 * merge; every other association loads on access and is saved on its own. Getters hand out the
 * live objects.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFutureOwnerContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.partner.CoOwner;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A document printed from a printing template; holds the values the printing converters send. */
@Entity
public class InternalDocument extends Document {

    private static final long serialVersionUID = 1L;

    /**
     * Integer, so null means no value was stored. It is a separate column from representatives and
     * numberOfRepresentativePersons, and nothing here keeps the three in step.
     */
    @Column(name = "BANK_REPRESENTATIVES")
    private Integer bankRepresentatives;

    /**
     * Primitive int, so it reads 0 on a new document and has no unset state. setCopiesOfContract
     * accepts any int, negatives included.
     */
    @Column(name = "COPIES_OF_CONTRACT")
    private int copiesOfContract;

    @Column(name = "DIRECT_SALE_CLARIFICATION")
    private String directSaleClarification;

    /**
     * Like the other Boolean checks below (attorney, guardian, spouse, signature and pledge
     * flags), this is a wrapper with three states. Callers must handle null before unboxing: if
     * (getGuardianVerify()) throws NullPointerException when the column is NULL.
     */
    @Column(name = "ELECTRONIC_PLEDGE_ERASURE")
    private Boolean electronicPledgeErasure;

    /**
     * Owning side of its own ELNNV_ID key. ELNNV.internalDocument is a different key, so setElnnv
     * does not make the ELNNV point back here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @Column(name = "ERASURE_SUB_BY_BANK")
    private Boolean erasureSubByBank;

    /**
     * A count of days, null when unset. Nothing bounds it, so zero or negative values are stored
     * as given.
     */
    @Column(name = "EVALUATION_DAYS")
    private Integer evaluationDays;

    @Column(name = "FP_ATTORNEY_VERIFY")
    private Boolean fpAttorneyVerify;

    @Column(name = "FU_ATTORNEY_VERIFY")
    private Boolean fuAttorneyVerify;

    @Column(name = "FU_GUARDIAN_VERIFY")
    private Boolean fuGuardianVerify;

    @Column(name = "GUARDIAN_VERIFY")
    private Boolean guardianVerify;

    /**
     * Settable Boolean whose null, true and false values are all stored as given. The signatures
     * themselves sit in prnSignatureSections, which this flag does not follow.
     */
    @Column(name = "HAS_SIGNATURES")
    private Boolean hasSignatures;

    @Column(name = "LP_ATTORNEY_FP_VERIFY")
    private Boolean lpAttorneyFpVerify;

    @Column(name = "LP_ATTORNEY_LP_VERIFY")
    private Boolean lpAttorneyLpVerify;

    @Column(name = "NEGATIVE_PLEDGE")
    private Boolean negativePledge;

    @Column(name = "NON_SJM_SPOUSE_CONSENT_VERIFY")
    private Boolean nonSjmSpouseConsentVerify;

    @Column(name = "NUMBER_OF_REPRESENTATIVE_PERSONS")
    private Integer numberOfRepresentativePersons;

    /**
     * BigDecimal keeps the exact decimal value. No precision or scale is declared, so the database
     * column definition decides how values are rounded when stored.
     */
    @Column(name = "PRN_ACCOUNT_MIN_BALANCE")
    private BigDecimal prnAccountMinBalance;

    @Column(name = "PRN_ACCOUNT_PLEDGE_TYPE")
    private String prnAccountPledgeType;

    /**
     * Amount, currency, percent and type of additional costs are four independent nullable
     * columns. An amount and a percent can both be present, and each getter returns its value as
     * stored, without conversion.
     */
    @Column(name = "PRN_ADDITIONAL_COSTS_AMOUNT")
    private BigDecimal prnAdditionalCostsAmount;

    @Column(name = "PRN_ADDITIONAL_COSTS_CURRENCY")
    private String prnAdditionalCostsCurrency;

    @Column(name = "PRN_ADDITIONAL_COSTS_PERCENT")
    private BigDecimal prnAdditionalCostsPercent;

    @Column(name = "PRN_ADDITIONAL_COSTS_TYPE")
    private String prnAdditionalCostsType;

    @Column(name = "PRN_ANNOUNCEMENT_FOR_CO_INSURER")
    private String prnAnnouncementForCoInsurer;

    @Column(name = "PRN_ASSET_INSURANCE_REQUIRED")
    private Boolean prnAssetInsuranceRequired;

    /**
     * Owning side of a many-to-many through CMS_INTERNAL_DOCUMENT_PRN_CO_OWNER_ROLES, so adding or
     * removing CoOwner roles in this set writes join rows when the document is saved. No cascade
     * is set, so the CoOwner entities must already be persisted.
     */
    @ManyToMany
    @JoinTable(name = "CMS_INTERNAL_DOCUMENT_PRN_CO_OWNER_ROLES")
    private Set<CoOwner> prnCoOwnerRoles = new HashSet<>();

    @Column(name = "PRN_CURRENT_CONTRACT_AGREEMENT_NUMBER")
    private String prnCurrentContractAgreementNumber;

    @Column(name = "PRN_CURRENT_CONTRACT_NAME")
    private String prnCurrentContractName;

    @Column(name = "PRN_CURRENT_CONTRACT_NEW_CIVIL_CODE")
    private String prnCurrentContractNewCivilCode;

    /**
     * The TIMESTAMP mapping keeps the time of day along with the date; the same applies to the
     * other Date columns here.
     */
    @Column(name = "PRN_CURRENT_CONTRACT_SIGNATURE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date prnCurrentContractSignatureDate;

    /**
     * Lazy many-to-one, so several internal documents may share one future owner container, which
     * is loaded only on access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_FUTURE_OWNER_CONTAINER_ID")
    private PrnFutureOwnerContainer prnFutureOwnerContainer;

    /**
     * Second owning many-to-many, through CMS_INTERNAL_DOCUMENT_PRN_INSURANCE_LINKS, also without
     * cascade. With no setter, changes go through the live set that getPrnInsuranceLinks returns.
     */
    @ManyToMany
    @JoinTable(name = "CMS_INTERNAL_DOCUMENT_PRN_INSURANCE_LINKS")
    private Set<Insurance> prnInsuranceLinks = new HashSet<>();

    @Column(name = "PRN_LOAN_AGREEMENT_NUMBER")
    private String prnLoanAgreementNumber;

    /**
     * Penalty is kept like additional costs: separate amount, currency and percent columns, each
     * nullable.
     */
    @Column(name = "PRN_PENALTY_AMOUNT")
    private BigDecimal prnPenaltyAmount;

    @Column(name = "PRN_PENALTY_CURRENCY")
    private String prnPenaltyCurrency;

    @Column(name = "PRN_PENALTY_PERCENT")
    private BigDecimal prnPenaltyPercent;

    @Column(name = "PRN_PLEDGE_AGREEMENT_CONTRACT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date prnPledgeAgreementContractDate;

    /**
     * Rank is a String, so values compare as text: "10" sorts before "2".
     */
    @Column(name = "PRN_PLEDGE_RANK")
    private String prnPledgeRank;

    @Column(name = "PRN_PROJECT_COSTS_AMOUNT")
    private BigDecimal prnProjectCostsAmount;

    @Column(name = "PRN_PROJECT_COSTS_CURRENCY")
    private String prnProjectCostsCurrency;

    /**
     * Inverse side, keyed by PrnRealEstatePledgeContainer's document field and fetched eagerly
     * with every InternalDocument. Merging the document also merges each container in this set,
     * but persist and remove are not cascaded. Hibernate's NotFound IGNORE setting treats rows
     * whose reference cannot be resolved as absent instead of raising an error.
     */
    @OneToMany(mappedBy = "document", fetch = FetchType.EAGER, cascade = CascadeType.MERGE)
    @org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
    private Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers = new HashSet<>();

    @Column(name = "PRN_SHAREHOLDERS_MEETING_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date prnShareholdersMeetingDate;

    @Column(name = "PRN_SIGNATURE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date prnSignatureDate;

    /**
     * Inverse side, keyed by PrnSignature's container field and loaded lazily; NotFound IGNORE
     * applies here too. Replacing the set with setPrnSignatureSections does not change which
     * signatures are stored as linked.
     */
    @OneToMany(mappedBy = "container")
    @org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
    private Set<PrnSignature> prnSignatureSections = new HashSet<>();

    @Column(name = "PRN_TEMPLATE_FILENAME_EXTENSION")
    private String prnTemplateFilenameExtension;

    @Column(name = "PROPERTY_RESTRICTION")
    private String propertyRestriction;

    @Column(name = "RE_IN_ATTACHMENT")
    private String reInAttachment;

    @Column(name = "REPRESENTATIVES")
    private Integer representatives;

    @Column(name = "RETENTION_TITLE")
    private String retentionTitle;

    @Column(name = "SPECIMEN_SIGNATURE_VERIFY")
    private Boolean specimenSignatureVerify;

    @Column(name = "SPOUSE_ATTORNEY_VERIFY")
    private Boolean spouseAttorneyVerify;

    public Integer getBankRepresentatives() {
        return bankRepresentatives;
    }

    public int getCopiesOfContract() {
        return copiesOfContract;
    }

    public void setCopiesOfContract(int copiesOfContract) {
        this.copiesOfContract = copiesOfContract;
    }

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public Boolean getElectronicPledgeErasure() {
        return electronicPledgeErasure;
    }

    public ELNNV getElnnv() {
        return elnnv;
    }

    public void setElnnv(ELNNV elnnv) {
        this.elnnv = elnnv;
    }

    public Boolean getErasureSubByBank() {
        return erasureSubByBank;
    }

    public Integer getEvaluationDays() {
        return evaluationDays;
    }

    public Boolean getFpAttorneyVerify() {
        return fpAttorneyVerify;
    }

    public Boolean getFuAttorneyVerify() {
        return fuAttorneyVerify;
    }

    public Boolean getFuGuardianVerify() {
        return fuGuardianVerify;
    }

    public Boolean getGuardianVerify() {
        return guardianVerify;
    }

    public Boolean getHasSignatures() {
        return hasSignatures;
    }

    public void setHasSignatures(Boolean hasSignatures) {
        this.hasSignatures = hasSignatures;
    }

    public Boolean getLpAttorneyFpVerify() {
        return lpAttorneyFpVerify;
    }

    public Boolean getLpAttorneyLpVerify() {
        return lpAttorneyLpVerify;
    }

    public Boolean getNegativePledge() {
        return negativePledge;
    }

    public Boolean getNonSjmSpouseConsentVerify() {
        return nonSjmSpouseConsentVerify;
    }

    public Integer getNumberOfRepresentativePersons() {
        return numberOfRepresentativePersons;
    }

    public BigDecimal getPrnAccountMinBalance() {
        return prnAccountMinBalance;
    }

    public String getPrnAccountPledgeType() {
        return prnAccountPledgeType;
    }

    public BigDecimal getPrnAdditionalCostsAmount() {
        return prnAdditionalCostsAmount;
    }

    public String getPrnAdditionalCostsCurrency() {
        return prnAdditionalCostsCurrency;
    }

    public BigDecimal getPrnAdditionalCostsPercent() {
        return prnAdditionalCostsPercent;
    }

    public String getPrnAdditionalCostsType() {
        return prnAdditionalCostsType;
    }

    public String getPrnAnnouncementForCoInsurer() {
        return prnAnnouncementForCoInsurer;
    }

    public Boolean getPrnAssetInsuranceRequired() {
        return prnAssetInsuranceRequired;
    }

    public String getPrnCurrentContractAgreementNumber() {
        return prnCurrentContractAgreementNumber;
    }

    public void setPrnCurrentContractAgreementNumber(String prnCurrentContractAgreementNumber) {
        this.prnCurrentContractAgreementNumber = prnCurrentContractAgreementNumber;
    }

    public String getPrnCurrentContractName() {
        return prnCurrentContractName;
    }

    public void setPrnCurrentContractName(String prnCurrentContractName) {
        this.prnCurrentContractName = prnCurrentContractName;
    }

    public String getPrnCurrentContractNewCivilCode() {
        return prnCurrentContractNewCivilCode;
    }

    public Date getPrnCurrentContractSignatureDate() {
        return prnCurrentContractSignatureDate;
    }

    public void setPrnCurrentContractSignatureDate(Date prnCurrentContractSignatureDate) {
        this.prnCurrentContractSignatureDate = prnCurrentContractSignatureDate;
    }

    public PrnFutureOwnerContainer getPrnFutureOwnerContainer() {
        return prnFutureOwnerContainer;
    }

    public void setPrnFutureOwnerContainer(PrnFutureOwnerContainer prnFutureOwnerContainer) {
        this.prnFutureOwnerContainer = prnFutureOwnerContainer;
    }

    public Set<Insurance> getPrnInsuranceLinks() {
        return prnInsuranceLinks;
    }

    public String getPrnLoanAgreementNumber() {
        return prnLoanAgreementNumber;
    }

    public BigDecimal getPrnPenaltyAmount() {
        return prnPenaltyAmount;
    }

    public String getPrnPenaltyCurrency() {
        return prnPenaltyCurrency;
    }

    public BigDecimal getPrnPenaltyPercent() {
        return prnPenaltyPercent;
    }

    public Date getPrnPledgeAgreementContractDate() {
        return prnPledgeAgreementContractDate;
    }

    public String getPrnPledgeRank() {
        return prnPledgeRank;
    }

    public BigDecimal getPrnProjectCostsAmount() {
        return prnProjectCostsAmount;
    }

    public String getPrnProjectCostsCurrency() {
        return prnProjectCostsCurrency;
    }

    public Set<PrnRealEstatePledgeContainer> getPrnRealEstatePledgeContainers() {
        return prnRealEstatePledgeContainers;
    }

    /**
     * Replaces the collection reference. With cascade MERGE, the containers in the new set are
     * merged on the next merge of this document, while each container's document field still
     * decides the stored link.
     */
    public void setPrnRealEstatePledgeContainers(Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers) {
        this.prnRealEstatePledgeContainers = prnRealEstatePledgeContainers;
    }

    public Date getPrnShareholdersMeetingDate() {
        return prnShareholdersMeetingDate;
    }

    public Date getPrnSignatureDate() {
        return prnSignatureDate;
    }

    public Set<PrnSignature> getPrnSignatureSections() {
        return prnSignatureSections;
    }

    public void setPrnSignatureSections(Set<PrnSignature> prnSignatureSections) {
        this.prnSignatureSections = prnSignatureSections;
    }

    public String getPrnTemplateFilenameExtension() {
        return prnTemplateFilenameExtension;
    }

    public String getPropertyRestriction() {
        return propertyRestriction;
    }

    public String getReInAttachment() {
        return reInAttachment;
    }

    public Integer getRepresentatives() {
        return representatives;
    }

    public String getRetentionTitle() {
        return retentionTitle;
    }

    public Boolean getSpecimenSignatureVerify() {
        return specimenSignatureVerify;
    }

    public Boolean getSpouseAttorneyVerify() {
        return spouseAttorneyVerify;
    }
}
