/*
 * Central client entity: every partner kind lives in one CMS_PARTNER table, told apart by the
 * PARTNER_KIND discriminator. It holds shared scalar data (cluid, names, category, risk figures,
 * group membership) and inverse collections of the many entities that point at a partner. Most
 * links are owned by the other side, so a relation is written by setting that entity's partner
 * field, and the set here reflects it only after loading. Cascade differs per link, which decides
 * what is saved and deleted together with a partner. The nested enum turns the stored category
 * text into a typed value.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.workout.AssignmentRevenue;
import cz.talberia.colman.model.workout.Cost;
import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colman.model.workout.DCAssignmentRevenue;
import cz.talberia.colman.model.workout.DCCost;
import cz.talberia.colman.model.workout.DCCostAndRevenue;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A client of the bank as the CRM describes it (a person or an organization). */
@Entity
@Table(name = "CMS_PARTNER")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "PARTNER_KIND", length = 100)
public class Partner extends CSDynamicBaseEntity implements HasPartner {

    private static final long serialVersionUID = 1L;

    /**
     * Text key of the client as the CRM gives it; the mapping declares no uniqueness for it.
     */
    @Column(name = "CLUID", length = 4000)
    private String cluid;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "UNIFIED_NAME", length = 4000)
    private String unifiedName;

    @Column(name = "IDENTIFIER", length = 4000)
    private String identifier;

    @Column(name = "PARTY_TYPE", length = 4000)
    private String partyType;

    /**
     * Kept as plain text. ClientCategories.fromStr turns it into the enum and yields null for any
     * value other than RETAIL, CORPORATE or MSE, so the stored text is not limited to those three.
     */
    @Column(name = "CLIENT_CATEGORY", length = 4000)
    private String clientCategory;

    @Column(name = "TAX_RESIDENCY", length = 4000)
    private String taxResidency;

    /**
     * XML kept as one string. The setter stores it unchanged, so its size must fit the 4000-length
     * column.
     */
    @Column(name = "AGGREGATED_ATTRIBUTES_XML", length = 4000)
    private String aggregatedAttributesXml;

    /**
     * Transient, so it is never written to or read from the database. It is null after each load
     * and must be set again in memory before use.
     */
    @Transient
    private String exportSheetNamingSymbol;

    /**
     * Stored with both date and time, so two updates on the same day stay distinguishable.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_FULL_UPDATE_FROM_CRM")
    private Date lastFullUpdateFromCRM;

    /**
     * Boxed Boolean: null means the column is empty and is distinct from false, and unboxing such
     * a value throws NullPointerException.
     */
    @Column(name = "DC_CLIENT")
    private Boolean dcClient;

    @Column(name = "DOCUMENT_REPOSITORY", length = 4000)
    private String documentRepository;

    /**
     * Group data as plain text: the group's cluid, name, gestor user name and membership type are
     * stored independently, with no entity link.
     */
    @Column(name = "ESSO_GROUP_CLUID", length = 4000)
    private String essoGroupCluid;

    @Column(name = "ESSO_GROUP_NAME", length = 4000)
    private String essoGroupName;

    @Column(name = "ESSO_GESTOR_USER_NAME", length = 4000)
    private String essoGestorUserName;

    @Column(name = "ESSO_MEMBERSHIP_TYPE", length = 4000)
    private String essoMembershipType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MEMBERSHIP_START_DATE")
    private Date membershipStartDate;

    /** The client's EMUS cases: the partner's fetch joins load them as "emusWarnings". */
    @OneToMany(mappedBy = "partner")
    private Set<EmusCase> emusWarnings = new HashSet<>();

    /**
     * Boxed flags like dcClient, so each has three states. ELGB_VALUE_CHANGE is a separate
     * timestamp that these flag setters do not update.
     */
    @Column(name = "ELGB_CO_DEBTOR")
    private Boolean elgbCoDebtor;

    @Column(name = "ELGB_GUARANTOR")
    private Boolean elgbGuarantor;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ELGB_VALUE_CHANGE")
    private Date elgbValueChange;

    /**
     * Risk figures with precision 38 and scale 10, which allows up to 28 digits before the point
     * and 10 after, e.g. 0.0250000000. pd and probabilityOfDefault are separate columns, and
     * setting one leaves the other unchanged.
     */
    @Column(name = "PD", precision = 38, scale = 10)
    private BigDecimal pd;

    @Column(name = "LGDC", precision = 38, scale = 10)
    private BigDecimal lgdc;

    @Column(name = "LGDUC", precision = 38, scale = 10)
    private BigDecimal lgduc;

    @Column(name = "PROBABILITY_OF_DEFAULT", precision = 38, scale = 10)
    private BigDecimal probabilityOfDefault;

    /**
     * Cascade REMOVE only: deleting the partner deletes its ClientServicing. Persisting or merging
     * the partner does not persist a new ClientServicing, which must be saved on its own.
     */
    @OneToOne(mappedBy = "partner", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private ClientServicing clientServicing;

    /**
     * Cascade ALL, so persist, merge, refresh, detach and remove on the partner all reach the
     * rating. The same holds for the classification below and for contacts, alerts and
     * relationships.
     */
    @OneToOne(mappedBy = "partner", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private FscsClientRating fscsClientRating;

    @OneToOne(mappedBy = "partner", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private CnbClientClassification cnbClientClassification;

    /**
     * Inverse side: the foreign key is written from Contact.partner, so set that field as well as
     * adding the contact here. Cascade ALL then persists the contact together with the partner.
     */
    @OneToMany(mappedBy = "partner", cascade = CascadeType.ALL)
    private Set<Contact> contacts = new HashSet<>();

    /**
     * Starts as an empty set, like every collection here, so a new partner can be filled without
     * null checks. Calling a setter with null undoes that.
     */
    @OneToMany(mappedBy = "partner", cascade = CascadeType.ALL)
    private Set<ClientAlert> clientAlerts = new HashSet<>();

    @OneToMany(mappedBy = "partner", cascade = CascadeType.ALL)
    private Set<PartnerRelationship> partnerRelationships = new HashSet<>();

    /**
     * Roles link to a partner in two ways: through their partner field, collected here, and
     * through sjmPartner, collected in partnerRolesSjm. One role can sit in both sets, for the
     * same or different partners. Neither set cascades, so roles are saved and removed on their
     * own.
     */
    @OneToMany(mappedBy = "partner")
    private Set<PartnerRole> partnerRoles = new HashSet<>();

    @OneToMany(mappedBy = "sjmPartner")
    private Set<PartnerRole> partnerRolesSjm = new HashSet<>();

    /**
     * No cascade on this link or the next two: models, documents and notifications are not removed
     * with the partner and are saved through their own entities.
     */
    @OneToMany(mappedBy = "partner")
    private Set<ModelingEntity> models = new HashSet<>();

    @OneToMany(mappedBy = "ownerInDms")
    private Set<Document> ownedDocumentsInDms = new HashSet<>();

    @OneToMany(mappedBy = "client")
    private Set<TaskNotification> taskNotification = new HashSet<>();

    /**
     * All six cost and revenue sets load CostAndRevenue or DCCostAndRevenue rows by their partner
     * field. The Hibernate Where clause is raw SQL added to the collection query, and it keeps
     * only rows whose ID also appears in the named subtype table, e.g. only Cost rows here.
     * Renaming those tables means editing the clauses, because the annotation text is not checked
     * against the mapping.
     */
    @OneToMany(mappedBy = "partner", targetEntity = CostAndRevenue.class)
    @org.hibernate.annotations.Where(clause = "ID in (select s.ID from Cost s)")
    private Set<Cost> costs = new HashSet<>();

    @OneToMany(mappedBy = "partner", targetEntity = CostAndRevenue.class)
    @org.hibernate.annotations.Where(clause = "ID in (select s.ID from CMS_REALIZATION_REVENUE s)")
    private Set<RealizationRevenue> realizationRevenues = new HashSet<>();

    @OneToMany(mappedBy = "partner", targetEntity = CostAndRevenue.class)
    @org.hibernate.annotations.Where(clause = "ID in (select s.ID from AssignmentRevenue s)")
    private Set<AssignmentRevenue> assignmentRevenues = new HashSet<>();

    /**
     * DC variants apply the same filtering over DCCostAndRevenue rows, so a partner's plain sets
     * and DC sets come from different base entities.
     */
    @OneToMany(mappedBy = "partner", targetEntity = DCCostAndRevenue.class)
    @org.hibernate.annotations.Where(clause = "ID in (select s.ID from DCCost s)")
    private Set<DCCost> dcCosts = new HashSet<>();

    @OneToMany(mappedBy = "partner", targetEntity = DCCostAndRevenue.class)
    @org.hibernate.annotations.Where(clause = "ID in (select s.ID from DCRealizationRevenue s)")
    private Set<DCRealizationRevenue> dcRealizationRevenues = new HashSet<>();

    @OneToMany(mappedBy = "partner", targetEntity = DCCostAndRevenue.class)
    @org.hibernate.annotations.Where(clause = "ID in (select s.ID from DCAssignmentRevenue s)")
    private Set<DCAssignmentRevenue> dcAssignmentRevenues = new HashSet<>();

    @Column(name = "SERVICING_CATEGORY", length = 4000)
    private String servicingCategory;

    @Column(name = "RSM_USER", length = 4000)
    private String rsmUser;

    /** A partner stands for itself where a partner holder is expected. */
    @Override
    public Partner getPartner() {
        return this;
    }

    /**
     * Each constant's text equals its name, so fromStr("CORPORATE") and valueOf("CORPORATE") give
     * the same constant. They differ on unknown input: valueOf throws, while fromStr returns null.
     */
    public enum ClientCategories {
        RETAIL("RETAIL"), CORPORATE("CORPORATE"), MSE("MSE");

        private final String text;

        ClientCategories(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /** The category with the given text, or null. */
        public static ClientCategories fromStr(String text) {
            // Linear, case-sensitive scan: "MSE" returns MSE, "mse" returns null, and null input
            // also returns null, because equals(null) is false for each constant.
            for (ClientCategories category : values()) {
                if (category.text.equals(text)) {
                    return category;
                }
            }
            return null;
        }
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnifiedName() {
        return unifiedName;
    }

    public void setUnifiedName(String unifiedName) {
        this.unifiedName = unifiedName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public String getClientCategory() {
        return clientCategory;
    }

    public void setClientCategory(String clientCategory) {
        this.clientCategory = clientCategory;
    }

    public String getTaxResidency() {
        return taxResidency;
    }

    public void setTaxResidency(String taxResidency) {
        this.taxResidency = taxResidency;
    }

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
    }

    public String getExportSheetNamingSymbol() {
        return exportSheetNamingSymbol;
    }

    public void setExportSheetNamingSymbol(String exportSheetNamingSymbol) {
        this.exportSheetNamingSymbol = exportSheetNamingSymbol;
    }

    public Date getLastFullUpdateFromCRM() {
        return lastFullUpdateFromCRM;
    }

    public void setLastFullUpdateFromCRM(Date lastFullUpdateFromCRM) {
        this.lastFullUpdateFromCRM = lastFullUpdateFromCRM;
    }

    public Boolean getDcClient() {
        return dcClient;
    }

    public void setDcClient(Boolean dcClient) {
        this.dcClient = dcClient;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String documentRepository) {
        this.documentRepository = documentRepository;
    }

    public String getEssoGroupCluid() {
        return essoGroupCluid;
    }

    public void setEssoGroupCluid(String essoGroupCluid) {
        this.essoGroupCluid = essoGroupCluid;
    }

    public String getEssoGroupName() {
        return essoGroupName;
    }

    public void setEssoGroupName(String essoGroupName) {
        this.essoGroupName = essoGroupName;
    }

    public String getEssoGestorUserName() {
        return essoGestorUserName;
    }

    public void setEssoGestorUserName(String essoGestorUserName) {
        this.essoGestorUserName = essoGestorUserName;
    }

    public String getEssoMembershipType() {
        return essoMembershipType;
    }

    public void setEssoMembershipType(String essoMembershipType) {
        this.essoMembershipType = essoMembershipType;
    }

    public Date getMembershipStartDate() {
        return membershipStartDate;
    }

    public void setMembershipStartDate(Date membershipStartDate) {
        this.membershipStartDate = membershipStartDate;
    }

    public Set<EmusCase> getEmusWarnings() {
        return emusWarnings;
    }

    public void setEmusWarnings(Set<EmusCase> emusWarnings) {
        this.emusWarnings = emusWarnings;
    }

    public Boolean getElgbCoDebtor() {
        return elgbCoDebtor;
    }

    public void setElgbCoDebtor(Boolean elgbCoDebtor) {
        this.elgbCoDebtor = elgbCoDebtor;
    }

    public Boolean getElgbGuarantor() {
        return elgbGuarantor;
    }

    public void setElgbGuarantor(Boolean elgbGuarantor) {
        this.elgbGuarantor = elgbGuarantor;
    }

    public Date getElgbValueChange() {
        return elgbValueChange;
    }

    public void setElgbValueChange(Date elgbValueChange) {
        this.elgbValueChange = elgbValueChange;
    }

    public BigDecimal getPd() {
        return pd;
    }

    public void setPd(BigDecimal pd) {
        this.pd = pd;
    }

    public BigDecimal getLgdc() {
        return lgdc;
    }

    public void setLgdc(BigDecimal lgdc) {
        this.lgdc = lgdc;
    }

    public BigDecimal getLgduc() {
        return lgduc;
    }

    public void setLgduc(BigDecimal lgduc) {
        this.lgduc = lgduc;
    }

    public BigDecimal getProbabilityOfDefault() {
        return probabilityOfDefault;
    }

    public void setProbabilityOfDefault(BigDecimal probabilityOfDefault) {
        this.probabilityOfDefault = probabilityOfDefault;
    }

    public ClientServicing getClientServicing() {
        return clientServicing;
    }

    public void setClientServicing(ClientServicing clientServicing) {
        this.clientServicing = clientServicing;
    }

    public FscsClientRating getFscsClientRating() {
        return fscsClientRating;
    }

    public void setFscsClientRating(FscsClientRating fscsClientRating) {
        this.fscsClientRating = fscsClientRating;
    }

    public CnbClientClassification getCnbClientClassification() {
        return cnbClientClassification;
    }

    public void setCnbClientClassification(CnbClientClassification cnbClientClassification) {
        this.cnbClientClassification = cnbClientClassification;
    }

    /**
     * Returns the held set itself, not a copy, so changes made through it follow the inverse-side
     * rule of the contacts field.
     */
    public Set<Contact> getContacts() {
        return contacts;
    }

    /**
     * Replaces the set reference. No orphanRemoval is declared, so contacts left out of the new
     * set are not deleted and keep their partner link.
     */
    public void setContacts(Set<Contact> contacts) {
        this.contacts = contacts;
    }

    public Set<ClientAlert> getClientAlerts() {
        return clientAlerts;
    }

    public void setClientAlerts(Set<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    public Set<PartnerRelationship> getPartnerRelationships() {
        return partnerRelationships;
    }

    public void setPartnerRelationships(Set<PartnerRelationship> partnerRelationships) {
        this.partnerRelationships = partnerRelationships;
    }

    public Set<PartnerRole> getPartnerRoles() {
        return partnerRoles;
    }

    public void setPartnerRoles(Set<PartnerRole> partnerRoles) {
        this.partnerRoles = partnerRoles;
    }

    public Set<PartnerRole> getPartnerRolesSjm() {
        return partnerRolesSjm;
    }

    public void setPartnerRolesSjm(Set<PartnerRole> partnerRolesSjm) {
        this.partnerRolesSjm = partnerRolesSjm;
    }

    public Set<ModelingEntity> getModels() {
        return models;
    }

    public void setModels(Set<ModelingEntity> models) {
        this.models = models;
    }

    public Set<Document> getOwnedDocumentsInDms() {
        return ownedDocumentsInDms;
    }

    public void setOwnedDocumentsInDms(Set<Document> ownedDocumentsInDms) {
        this.ownedDocumentsInDms = ownedDocumentsInDms;
    }

    public Set<TaskNotification> getTaskNotification() {
        return taskNotification;
    }

    public void setTaskNotification(Set<TaskNotification> taskNotification) {
        this.taskNotification = taskNotification;
    }

    /**
     * Filled only by loading from the database. Adding a Cost here stores nothing, because the set
     * is inverse and not cascaded.
     */
    public Set<Cost> getCosts() {
        return costs;
    }

    public void setCosts(Set<Cost> costs) {
        this.costs = costs;
    }

    public Set<RealizationRevenue> getRealizationRevenues() {
        return realizationRevenues;
    }

    public void setRealizationRevenues(Set<RealizationRevenue> realizationRevenues) {
        this.realizationRevenues = realizationRevenues;
    }

    public Set<AssignmentRevenue> getAssignmentRevenues() {
        return assignmentRevenues;
    }

    public void setAssignmentRevenues(Set<AssignmentRevenue> assignmentRevenues) {
        this.assignmentRevenues = assignmentRevenues;
    }

    public Set<DCCost> getDcCosts() {
        return dcCosts;
    }

    public void setDcCosts(Set<DCCost> dcCosts) {
        this.dcCosts = dcCosts;
    }

    public Set<DCRealizationRevenue> getDcRealizationRevenues() {
        return dcRealizationRevenues;
    }

    public void setDcRealizationRevenues(Set<DCRealizationRevenue> dcRealizationRevenues) {
        this.dcRealizationRevenues = dcRealizationRevenues;
    }

    public Set<DCAssignmentRevenue> getDcAssignmentRevenues() {
        return dcAssignmentRevenues;
    }

    public void setDcAssignmentRevenues(Set<DCAssignmentRevenue> dcAssignmentRevenues) {
        this.dcAssignmentRevenues = dcAssignmentRevenues;
    }

    public String getServicingCategory() {
        return servicingCategory;
    }

    public void setServicingCategory(String servicingCategory) {
        this.servicingCategory = servicingCategory;
    }

    public String getRsmUser() {
        return rsmUser;
    }

    public void setRsmUser(String rsmUser) {
        this.rsmUser = rsmUser;
    }
}
