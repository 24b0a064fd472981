/*
 * Maps an insurance contract with its partners, dates, amounts, monitorings, incomes and links to
 * assets and documents. Envers records the plain fields and single references of each change,
 * keeping referenced rows only by id, while each collection marked NotAudited stays out of the
 * revisions; business history rows of type InsuranceHistory arrive through the history set. Most
 * collections are the inverse side of a relation, so only changes made on the other entity reach
 * the database; insuranceIncome is the one join table owned here. The only behaviour is the
 * PreRemove unlinking from assets and the null-safe isReplace.
 */
package cz.talberia.colman.model.insurance;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.audit.AuditedBusinessHistory;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnInsuranceObjectContainer;
import cz.talberia.colman.model.history.InsuranceHistory;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PolicyHolder;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@AuditedBusinessHistory(InsuranceHistory.class)
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class Insurance extends CSDynamicBaseEntity implements BusinessHistoryHolder<InsuranceHistory> {

    private static final long serialVersionUID = 1L;

    /**
     * The stored text is lowercase and differs from the constant name, so comparisons must use
     * getText(), not name(): ACTIVE holds "active".
     */
    public enum States {
        ACTIVE("active"), TERMINATED("terminated");

        private final String text;

        States(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * As with States, each constant carries a lowercase text such as "covered_by_umbrella" that
     * differs from its name.
     */
    public enum CoverageTypes {
        NOT_REQUIRED("not_required"), COVERED_BY_UMBRELLA("covered_by_umbrella"), COVERED_BY_INDIVIDUAL("covered_by_individual"), NOT_COVERED("not_covered");

        private final String text;

        CoverageTypes(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /** Codes of the monitoring type field ("P" passive, "A" active), compared with the stored text. */
    public interface MonitoringTypes {
        String PASSIVE = "P";
    }

    // a new monitoring that the save business method links here is stored with the insurance
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "ACTUAL_MONITORING_ID")
    private InsuranceMonitoring actualMonitoring;

    /**
     * A nullable Boolean, so null stays distinct from false. It is a column of its own; nothing in
     * this class copies a monitoring's adequacy into it.
     */
    @Column(name = "ADEQUACY")
    private Boolean adequacy;

    /**
     * A single text column of up to 4000 characters; nothing here parses or validates the XML it
     * holds.
     */
    @Column(name = "AGGREGATED_ATTRIBUTES_XML", length = 4000)
    private String aggregatedAttributesXml;

    /**
     * Inverse side of CollateralAsset.insurances: adding or removing an asset in this set changes
     * nothing in the database, which is why removeFromAssets edits each asset's own set.
     */
    @NotAudited
    @ManyToMany(mappedBy = "insurances")
    private Set<CollateralAsset> assets = new HashSet<>();

    /**
     * No cascade, so a new PartnerRole has to be persisted on its own before the insurance is
     * flushed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CO_INSURER_ID")
    private PartnerRole coInsurer;

    /**
     * Inverse side; the link is written from CoOwner's insurance field.
     */
    @NotAudited
    @OneToMany(mappedBy = "insurance")
    private Set<CoOwner> coOwners = new HashSet<>();

    /**
     * All dates here use TIMESTAMP, so the time of day is kept along with the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CONTRACT_SIGNATURE_DATE")
    private Date contractSignatureDate;

    /**
     * One currency column for the whole insurance; the BCCY amounts carry no currency field of
     * their own.
     */
    @Column(name = "CURRENCY")
    private String currency;

    /**
     * Nothing checks that dateOfValidFrom comes before dateOfValidTo, and either may be null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_VALID_FROM")
    private Date dateOfValidFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_VALID_TO")
    private Date dateOfValidTo;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * Inverse side, like coOwners; a Document is linked through its own insurance field.
     */
    @NotAudited
    @OneToMany(mappedBy = "insurance")
    private Set<Document> documents = new HashSet<>();

    // the monitorings the form added since the insurance was stored (the save links them, a replace moves them to
    // the copy): the form's state, not every monitoring of the insurance, which a replace copies
    @Transient
    private Set<InsuranceMonitoring> freshInsuranceMonitorings = new HashSet<>();

    /**
     * Inverse of InsuranceHistory.entity and left out of Envers revisions. A new entry linked
     * through setEntity does not appear in this in-memory set unless it is also added here.
     */
    @NotAudited
    @OneToMany(mappedBy = "entity")
    private Set<InsuranceHistory> history = new HashSet<>();

    /**
     * Only MERGE cascades: merging the insurance merges the beneficiary too, but persisting a new
     * insurance does not persist a new beneficiary, which must be stored first.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.MERGE)
    @JoinColumn(name = "INS_BENEFEICIARIES_ID")
    private InsuranceBeneficiary insBenefeiciaries;

    /**
     * No precision or scale is given, so the schema default applies. The amount and its BCCY twin
     * are stored independently, and nothing here converts one into the other.
     */
    @Column(name = "INSURANCE_AMOUNT")
    private BigDecimal insuranceAmount;

    @Column(name = "INSURANCE_AMOUNT_BCCY")
    private BigDecimal insuranceAmountBCCY;

    @Column(name = "INSURANCE_COMMENT", length = 4000)
    private String insuranceComment;

    // the partner roles are the insurance's own (their insurance column names it): a replacing copy's new ones are
    // stored with it (CollateralAssetBatchManagerBean.copyInsurancePartners), and the company row goes with the insurance
    @ManyToOne(cascade = {CascadeType.MERGE, CascadeType.REMOVE})
    @JoinColumn(name = "INSURANCE_COMPANY_ID")
    private InsuranceCompany insuranceCompany;

    @Column(name = "INSURANCE_CONTRACT_NUMBER")
    private String insuranceContractNumber;

    @Column(name = "INSURANCE_CONTRACT_TYPE")
    private String insuranceContractType;

    /**
     * This side owns the join table CMS_INSURANCE_INSURANCE_INCOME and cascades nothing. Incomes
     * must be persisted on their own, and removing one from the set deletes only its join row.
     * Because the relation is many-to-many, one income may be linked to several insurances.
     */
    @NotAudited
    @ManyToMany
    @JoinTable(name = "CMS_INSURANCE_INSURANCE_INCOME")
    private Set<InsuranceIncome> insuranceIncome = new HashSet<>();

    /**
     * Every operation cascades to the monitorings, yet INSURANCE_ID is written from
     * InsuranceMonitoring.insurance, so a monitoring added here without setInsurance is saved with
     * no insurance. There is no orphan removal: taking a monitoring out of the set leaves its row
     * in place, while removing the insurance removes them all.
     */
    @NotAudited
    @OneToMany(mappedBy = "insurance", cascade = CascadeType.ALL)
    private Set<InsuranceMonitoring> insuranceMonitorings = new HashSet<>();

    @Column(name = "INSURANCE_TYPE")
    private String insuranceType;

    @Column(name = "MONITORING_TYPE")
    private String monitoringType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "NOTIFICATION_SENT_MONITORING_DATE")
    private Date notificationSentMonitoringDate;

    @Column(name = "PLEDGE_AGREEMENT_NUMBER")
    private String pledgeAgreementNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PLEDGED_FROM")
    private Date pledgedFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PLEDGED_TO")
    private Date pledgedTo;

    /**
     * MERGE is the only cascade, as for insBenefeiciaries, so a new holder is not persisted along
     * with a new insurance.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.MERGE)
    @JoinColumn(name = "POLICY_HOLDER_ID")
    private PolicyHolder policyHolder;

    /**
     * Inverse of InternalDocument.prnInsuranceLinks, which owns the join table.
     */
    @NotAudited
    @ManyToMany(mappedBy = "prnInsuranceLinks")
    private Set<InternalDocument> prnDocuments = new HashSet<>();

    /**
     * Lazy and without cascade, so the container must already be persistent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_INSURANCE_OBJECT_CONTAINER_ID")
    private PrnInsuranceObjectContainer prnInsuranceObjectContainer;

    @Column(name = "RANK_")
    private BigDecimal rank;

    @Column(name = "RANK_DESCRIPTION", length = 4000)
    private String rankDescription;

    @Column(name = "REGULAR_PAYMENT")
    private BigDecimal regularPayment;

    @Column(name = "REGULAR_PAYMENT_PERIOD")
    private String regularPaymentPeriod;

    /**
     * A nullable column; read it through isReplace, which turns null into false.
     */
    @Column(name = "REPLACE")
    private Boolean replace;

    @Column(name = "SUM_COVERED_RISK_VALUE_BCCY")
    private BigDecimal sumCoveredRiskValueBCCY;

    public InsuranceMonitoring getActualMonitoring() {
        return actualMonitoring;
    }

    public void setActualMonitoring(InsuranceMonitoring actualMonitoring) {
        this.actualMonitoring = actualMonitoring;
    }

    public Boolean getAdequacy() {
        return adequacy;
    }

    public void setAdequacy(Boolean adequacy) {
        this.adequacy = adequacy;
    }

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
    }

    /**
     * Like every collection getter here, this returns the live set, so callers edit the mapping in
     * place; the setters replace the set reference.
     */
    public Set<CollateralAsset> getAssets() {
        return assets;
    }

    public void setAssets(Set<CollateralAsset> assets) {
        this.assets = assets;
    }

    /** The assets own the links to their insurances: a deleted insurance (InsuranceBusinessMethods delete) leaves them first. */
    @PreRemove
    private void removeFromAssets() {
        // Iterates the loaded assets and removes this insurance from each asset's owning
        // collection, so the flush deletes their join rows along with the insurance row. The
        // insurance's own assets set is left unchanged.
        for (CollateralAsset asset : assets) {
            asset.getInsurances().remove(this);
        }
    }

    public PartnerRole getCoInsurer() {
        return coInsurer;
    }

    public void setCoInsurer(PartnerRole coInsurer) {
        this.coInsurer = coInsurer;
    }

    public Set<CoOwner> getCoOwners() {
        return coOwners;
    }

    public void setCoOwners(Set<CoOwner> coOwners) {
        this.coOwners = coOwners;
    }

    public Date getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(Date contractSignatureDate) {
        this.contractSignatureDate = contractSignatureDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getDateOfValidFrom() {
        return dateOfValidFrom;
    }

    public void setDateOfValidFrom(Date dateOfValidFrom) {
        this.dateOfValidFrom = dateOfValidFrom;
    }

    public Date getDateOfValidTo() {
        return dateOfValidTo;
    }

    public void setDateOfValidTo(Date dateOfValidTo) {
        this.dateOfValidTo = dateOfValidTo;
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

    /**
     * Transient and never stored, so it starts empty on every load and carries monitorings only
     * within the same in-memory object.
     */
    public Set<InsuranceMonitoring> getFreshInsuranceMonitorings() {
        return freshInsuranceMonitorings;
    }

    public void setFreshInsuranceMonitorings(Set<InsuranceMonitoring> freshInsuranceMonitorings) {
        this.freshInsuranceMonitorings = freshInsuranceMonitorings;
    }

    public Set<InsuranceHistory> getHistory() {
        return history;
    }

    public void setHistory(Set<InsuranceHistory> history) {
        this.history = history;
    }

    public InsuranceBeneficiary getInsBenefeiciaries() {
        return insBenefeiciaries;
    }

    public void setInsBenefeiciaries(InsuranceBeneficiary insBenefeiciaries) {
        this.insBenefeiciaries = insBenefeiciaries;
    }

    public BigDecimal getInsuranceAmount() {
        return insuranceAmount;
    }

    public void setInsuranceAmount(BigDecimal insuranceAmount) {
        this.insuranceAmount = insuranceAmount;
    }

    public BigDecimal getInsuranceAmountBCCY() {
        return insuranceAmountBCCY;
    }

    public void setInsuranceAmountBCCY(BigDecimal insuranceAmountBCCY) {
        this.insuranceAmountBCCY = insuranceAmountBCCY;
    }

    public String getInsuranceComment() {
        return insuranceComment;
    }

    public void setInsuranceComment(String insuranceComment) {
        this.insuranceComment = insuranceComment;
    }

    public InsuranceCompany getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(InsuranceCompany insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getInsuranceContractNumber() {
        return insuranceContractNumber;
    }

    public void setInsuranceContractNumber(String insuranceContractNumber) {
        this.insuranceContractNumber = insuranceContractNumber;
    }

    public String getInsuranceContractType() {
        return insuranceContractType;
    }

    public void setInsuranceContractType(String insuranceContractType) {
        this.insuranceContractType = insuranceContractType;
    }

    public Set<InsuranceIncome> getInsuranceIncome() {
        return insuranceIncome;
    }

    public void setInsuranceIncome(Set<InsuranceIncome> insuranceIncome) {
        this.insuranceIncome = insuranceIncome;
    }

    public Set<InsuranceMonitoring> getInsuranceMonitorings() {
        return insuranceMonitorings;
    }

    public void setInsuranceMonitorings(Set<InsuranceMonitoring> insuranceMonitorings) {
        this.insuranceMonitorings = insuranceMonitorings;
    }

    public String getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(String insuranceType) {
        this.insuranceType = insuranceType;
    }

    public String getMonitoringType() {
        return monitoringType;
    }

    public void setMonitoringType(String monitoringType) {
        this.monitoringType = monitoringType;
    }

    public Date getNotificationSentMonitoringDate() {
        return notificationSentMonitoringDate;
    }

    public void setNotificationSentMonitoringDate(Date notificationSentMonitoringDate) {
        this.notificationSentMonitoringDate = notificationSentMonitoringDate;
    }

    public String getPledgeAgreementNumber() {
        return pledgeAgreementNumber;
    }

    public void setPledgeAgreementNumber(String pledgeAgreementNumber) {
        this.pledgeAgreementNumber = pledgeAgreementNumber;
    }

    public Date getPledgedFrom() {
        return pledgedFrom;
    }

    public void setPledgedFrom(Date pledgedFrom) {
        this.pledgedFrom = pledgedFrom;
    }

    public Date getPledgedTo() {
        return pledgedTo;
    }

    public void setPledgedTo(Date pledgedTo) {
        this.pledgedTo = pledgedTo;
    }

    public PolicyHolder getPolicyHolder() {
        return policyHolder;
    }

    public void setPolicyHolder(PolicyHolder policyHolder) {
        this.policyHolder = policyHolder;
    }

    public Set<InternalDocument> getPrnDocuments() {
        return prnDocuments;
    }

    public void setPrnDocuments(Set<InternalDocument> prnDocuments) {
        this.prnDocuments = prnDocuments;
    }

    public PrnInsuranceObjectContainer getPrnInsuranceObjectContainer() {
        return prnInsuranceObjectContainer;
    }

    public void setPrnInsuranceObjectContainer(PrnInsuranceObjectContainer prnInsuranceObjectContainer) {
        this.prnInsuranceObjectContainer = prnInsuranceObjectContainer;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal rank) {
        this.rank = rank;
    }

    public String getRankDescription() {
        return rankDescription;
    }

    public void setRankDescription(String rankDescription) {
        this.rankDescription = rankDescription;
    }

    public BigDecimal getRegularPayment() {
        return regularPayment;
    }

    public void setRegularPayment(BigDecimal regularPayment) {
        this.regularPayment = regularPayment;
    }

    public String getRegularPaymentPeriod() {
        return regularPaymentPeriod;
    }

    public void setRegularPaymentPeriod(String regularPaymentPeriod) {
        this.regularPaymentPeriod = regularPaymentPeriod;
    }

    /**
     * Null-safe, because Boolean.TRUE.equals is true only for TRUE, so null and FALSE both give
     * false. The setter still accepts null, which is stored as a null column.
     */
    public boolean isReplace() {
        return Boolean.TRUE.equals(replace);
    }

    public void setReplace(Boolean replace) {
        this.replace = replace;
    }

    public BigDecimal getSumCoveredRiskValueBCCY() {
        return sumCoveredRiskValueBCCY;
    }

    public void setSumCoveredRiskValueBCCY(BigDecimal sumCoveredRiskValueBCCY) {
        this.sumCoveredRiskValueBCCY = sumCoveredRiskValueBCCY;
    }
}
