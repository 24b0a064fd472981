/*
 * Base entity for every notification kind. One table, CMS_TASK_NOTIFICATION, holds all of them,
 * and the DTYPE column records which subclass each row belongs to, so each subclass's columns stay
 * null on other kinds' rows. A notification links lazily to the asset, collateral, loan,
 * insurance, client, initiator and watchdog subject it concerns. It can also point at any business
 * entity through a type-and-id pair. Detail lines and attached documents live in their own tables
 * and own the link back to this entity, so the link is saved through their setTaskNotification,
 * not through the sets held here.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman.model.watchdog.WatchdogTaskNotificationSubject;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.*;
import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;

/** A notification about an entity (asset, collateral, loan, insurance, watchdog subject) sent to a user or another system. */
@Entity
@Table(name = "CMS_TASK_NOTIFICATION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE", length = 100)
public class TaskNotification extends CSDynamicBaseEntity {

    /**
     * The version id is fixed, so serialized notifications stay readable across compatible
     * recompiles.
     */
    private static final long serialVersionUID = 1L;

    /** Notification kinds that queries name by their entity. */
    public enum NotificationTypes {
        /**
         * Each constant holds the entity class of its kind. INTERNAL points at the base class
         * itself, whose rows carry the base entity's discriminator value.
         */
        CMT(CmtTaskNotification.class), INTERNAL(TaskNotification.class);

        private final Class<? extends TaskNotification> entityClass;

        NotificationTypes(Class<? extends TaskNotification> entityClass) {
            this.entityClass = entityClass;
        }

        /** The entity name of the kind, as JPQL names it. */
        public String getSimpleName() {
            // Returns the unqualified class name, for example "CmtTaskNotification" for CMT. No
            // @Entity name is given, so this is also the default entity name, and the string can
            // be placed straight into a JPQL FROM or TYPE() clause.
            return entityClass.getSimpleName();
        }
    }

    /**
     * The asset, client, collateral, initiator, insurance, loan and watchdog joins are all lazy
     * and nullable: each target is fetched on first access, which needs an open persistence
     * context, and any of them may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ASSET_ID")
    private CollateralAsset asset;

    @Column(name = "CASE_TYPE")
    private String caseType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CLIENT_ID")
    private Partner client;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @Transient
    private List<TaskNotification> createdNotificationsList = new ArrayList<>();

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * Inverse side of the link: TaskNotificationDetail.taskNotification owns TASK_NOTIFICATION_ID,
     * so adding a detail here alone saves nothing. No cascade is set, so each detail has to be
     * persisted on its own.
     */
    @OneToMany(mappedBy = "taskNotification")
    private Set<TaskNotificationDetail> details = new HashSet<>();

    /**
     * A primitive boolean, so a new notification starts as false. This class has a setter but no
     * getter for it.
     */
    @Column(name = "ENABLE_TRANSITION")
    private boolean enableTransition;

    /**
     * A polymorphic reference with no foreign key: ENTITY_TYPE holds a string naming the target's
     * type and ENTITY_ID its long id. metaValues is empty, so no short codes are declared for the
     * type string.
     */
    @Any(metaColumn = @Column(name = "ENTITY_TYPE"), fetch = FetchType.LAZY)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {})
    @JoinColumn(name = "ENTITY_ID")
    private BusinessEntityHolder<?> entity;

    @Column(name = "EVENT_ID")
    private String eventId;

    @Column(name = "EXTRA_FIELD1")
    private String extraField1;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    private ColmanUser initiator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INSURANCE_ID")
    private Insurance insurance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    private BasicLoan loan;

    @Column(name = "MAIN_DEPTOR_CLUID")
    private String mainDeptorCluid;

    @Column(name = "NEXT_REVALUATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextRevaluationDate;

    @Column(name = "PRIMARY_EMPLOYEE_USER_NAME")
    private String primaryEmployeeUserName;

    @Column(name = "PROCESSING_TYPE")
    private String processingType;

    /**
     * 4000 is the declared column size, and the setter does no length check of its own.
     */
    @Column(name = "PRODUCT_LIST", length = 4000)
    private String productList;

    @Column(name = "REACTION_ID")
    private String reactionId;

    @Column(name = "SEGMENT")
    private String segment;

    @Column(name = "SOURCE_SYSTEM")
    private String sourceSystem;

    @Column(name = "SUBJECT")
    private String subject;

    /**
     * Mapped the same way as details: TaskNotificationDocument.taskNotification owns the link, and
     * documents must be persisted separately.
     */
    @OneToMany(mappedBy = "taskNotification")
    private Set<TaskNotificationDocument> taskNotificationsDocuments = new HashSet<>();

    /**
     * A primitive int, so a new notification starts at 0 and the Java field cannot hold NULL.
     */
    @Column(name = "VALIDITY")
    private int validity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WATCHDOG_SUBJECT_ID")
    private WatchdogTaskNotificationSubject watchdogSubject;

    public CollateralAsset getAsset() {
        return asset;
    }

    public void setAsset(CollateralAsset asset) {
        this.asset = asset;
    }

    public String getCaseType() {
        return caseType;
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    public Partner getClient() {
        return client;
    }

    public void setClient(Partner client) {
        this.client = client;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    /**
     * Returns the live transient list rather than a copy, so changes made through it change this
     * instance.
     */
    public List<TaskNotification> getCreatedNotificationsList() {
        return createdNotificationsList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live set; changes to it show in memory only, because the detail side owns the
     * stored link.
     */
    public Set<TaskNotificationDetail> getDetails() {
        return details;
    }

    public void setEnableTransition(boolean enableTransition) {
        this.enableTransition = enableTransition;
    }

    /**
     * Returns the holder that the ENTITY_TYPE and ENTITY_ID pair resolves to, loaded lazily on
     * access.
     */
    public BusinessEntityHolder<?> getEntity() {
        return entity;
    }

    public void setEntity(BusinessEntityHolder<?> entity) {
        this.entity = entity;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setExtraField1(String extraField1) {
        this.extraField1 = extraField1;
    }

    public ColmanUser getInitiator() {
        return initiator;
    }

    public void setInitiator(ColmanUser initiator) {
        this.initiator = initiator;
    }

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }

    public String getMainDeptorCluid() {
        return mainDeptorCluid;
    }

    public void setMainDeptorCluid(String mainDeptorCluid) {
        this.mainDeptorCluid = mainDeptorCluid;
    }

    public Date getNextRevaluationDate() {
        return nextRevaluationDate;
    }

    public void setNextRevaluationDate(Date nextRevaluationDate) {
        this.nextRevaluationDate = nextRevaluationDate;
    }

    public String getPrimaryEmployeeUserName() {
        return primaryEmployeeUserName;
    }

    public void setPrimaryEmployeeUserName(String primaryEmployeeUserName) {
        this.primaryEmployeeUserName = primaryEmployeeUserName;
    }

    public String getProcessingType() {
        return processingType;
    }

    public void setProcessingType(String processingType) {
        this.processingType = processingType;
    }

    public String getProductList() {
        return productList;
    }

    public void setProductList(String productList) {
        this.productList = productList;
    }

    public String getReactionId() {
        return reactionId;
    }

    public void setReactionId(String reactionId) {
        this.reactionId = reactionId;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Set<TaskNotificationDocument> getTaskNotificationsDocuments() {
        return taskNotificationsDocuments;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public WatchdogTaskNotificationSubject getWatchdogSubject() {
        return watchdogSubject;
    }

    public void setWatchdogSubject(WatchdogTaskNotificationSubject watchdogSubject) {
        this.watchdogSubject = watchdogSubject;
    }
}
