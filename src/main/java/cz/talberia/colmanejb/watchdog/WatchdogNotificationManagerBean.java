/*
 * Turns cadastre watchdog events into persisted task notifications. Each public send method first
 * prepares its input. It reattaches detached entities, creates the shared
 * WatchdogTaskNotificationSubject if needed, adds a placeholder match where required and derives
 * the extra values the rules read. It then fires a selector rule per match, or per processing
 * result, to get a message id, and stores one NotificationRuleContext per id and entity in a map.
 * Each context goes through getTaskNotifications, which fires CreateNotificationsRule and enriches
 * every result by its concrete type. The results are attached to the subject, or batch-saved,
 * under one system-user execution context.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.AbstractCollateral;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.notifications.CadastreChangeKafkaTaskNotification;
import cz.talberia.colman.model.notifications.KafkaTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.notifications.UNOTaskNotification;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch.ProcessingResult;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colman.model.watchdog.WatchdogTaskNotificationSubject;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.EnumClientCategory;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.EnumMatchQuality;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanapi.watchdog.WatchdogU6ProcessManager.EnumU6BusinessScenario;
import cz.talberia.colmanejb.notification.NotificationTemplateResolver;
import cz.talberia.colmanejb.notification.factory.CPSNotificationUtils;
import cz.talberia.colmanejb.notification.factory.CPSProductData;
import cz.talberia.colmanejb.notification.factory.KafkaNotificationUtils;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.statemachine.DefaultStateMachine.Status;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise Java Bean implementation of WatchdogNotificationManager interface
 */
@Stateless
public class WatchdogNotificationManagerBean extends AbstractManager implements WatchdogNotificationManager {

    /**
     * Most debug output is built only when debug logging is enabled, so the long string
     * concatenations cost nothing otherwise.
     */
    private static final Logger logger = LoggerFactory.getLogger(WatchdogNotificationManagerBean.class);
    // ############################## INST ATTRIBUTES ##############################

    @EJB
    private RuleExecutor ruleExecutor;

    /**
     * Used only to render the XML body of CPS notifications from the product data collected for a
     * collateral.
     */
    @EJB
    CPSNotificationUtils cpsUtils;

    /**
     * A single execution context for the system user, shared by every rule firing and every save
     * in this bean, so all records are written as the system rather than a calling user.
     */
    private final MethodExecutionContext methodExecutionContext = new CSMethodExecutionContext(User.SYSTEM_USER, true);

    /**
     * Carries everything one run of CreateNotificationsRule needs and everything later copied onto
     * its results. Fields left null simply reach the notifications as null. The send methods
     * deduplicate contexts in a map, keyed by the string form of the whole context or of id plus
     * entity.
     */
    private class NotificationRuleContext {

        public String id = null;
        public String segment = null;
        public WatchdogTaskNotificationSubject subject = null;
        public Partner partner = null;
        public BasicLoan product = null;
        public CollateralAsset asset = null;
        public Collateral collateral = null;
        BusinessEntityHolder<?> entity = null;
        public String cadastreProcedureNumber = null;
        public String cadastreChangeType = null;
        public String cadastreEventType = null;

        @Override
        public String toString() {
            // Null fields print as the word null. The U4 path with no partner matches uses this
            // whole string as its map key, so the output must stay stable for equal contents.
            return "[id: "
                    + (this.id == null ? "null" : this.id)
                    + ", segment: "
                    + (this.segment == null ? "null" : this.segment)
                    + ", subject: "
                    + (this.subject == null ? "null" : this.subject)
                    + ", partner: "
                    + (this.partner == null ? "null" : this.partner)
                    + ", product: "
                    + (this.product == null ? "null" : this.product)
                    + ", asset: "
                    + (this.asset == null ? "null" : this.asset)
                    + ", collateral: "
                    + (this.collateral == null ? "null" : this.collateral)
                    + ", entity: "
                    + (this.entity == null ? "null" : this.entity)
                    + ", cadastreProcedureNumber: "
                    + (this.cadastreProcedureNumber == null ? "null" : this.cadastreProcedureNumber)
                    + ", cadastreChangeType: "
                    + (this.cadastreChangeType == null ? "null" : this.cadastreChangeType)
                    + ", cadastreEventType: "
                    + (this.cadastreEventType == null ? "null" : this.cadastreEventType)
                    + "]";
        }
    }

    /**
     * Builds a template TaskNotification with the segment, fires CreateNotificationsRule with
     * eventId, entity and clientCategory as custom variables, and returns the list the rule
     * attached to its result object. The rule, not this method, decides how many notifications and
     * of which subclasses come back.
     */
    private List<TaskNotification> getRuleNotifications(NotificationRuleContext ctx) {
        TaskNotification notification = new TaskNotification();
        notification.setBusinessEntityDescriptorId("cscollateral/TaskNotification");
        notification.setSegment(ctx.segment);
        RuleFiringContextImpl ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(methodExecutionContext);
        ruleContext.getCustomVariables().put("eventId", ctx.id);
        ruleContext.getCustomVariables().put("entity", ctx.entity);
        ruleContext.getCustomVariables().put("clientCategory", ctx.segment);
        notification = (TaskNotification) ruleExecutor.fireRule("CreateNotificationsRule", notification, ruleContext);

        return notification.getCreatedNotificationsList();
    }

    /**
     * Replaces every KafkaTaskNotification in the list with a CadastreChangeKafkaTaskNotification
     * copy. The originals are removed through the iterator, so the list must be modifiable. The
     * replacements are appended after the remaining items, which moves them to the end. A null or
     * empty list is returned unchanged.
     */
    private List<TaskNotification> specifyKafkaTaskNotifications(List<TaskNotification> notifications) {
        if (CollectionUtils.isEmpty(notifications)) {
            return notifications;
        }
        // Collecting into a HashSet means replacements that are equal under their own equals
        // collapse to one before they are appended.
        Set<CadastreChangeKafkaTaskNotification> kafkaTaskNotifications = new HashSet<>();
        for (Iterator<TaskNotification> iterator = notifications.iterator(); iterator.hasNext();) {
            TaskNotification notification = iterator.next();
            if (!(notification instanceof KafkaTaskNotification))
                continue;
            CadastreChangeKafkaTaskNotification specificKafkaNotification = specifyKafkaTaskNotification((KafkaTaskNotification) notification);
            // A null replacement leaves the original Kafka notification in the list.
            if (specificKafkaNotification == null) continue;
            kafkaTaskNotifications.add(specificKafkaNotification);
            iterator.remove();
        }
        notifications.addAll(kafkaTaskNotifications);
        return notifications;
    }

    /**
     * Returns null only for null input. Otherwise it fills a fresh
     * CadastreChangeKafkaTaskNotification through BeanUtils.copyProperties with the given
     * notification.
     */
    private CadastreChangeKafkaTaskNotification specifyKafkaTaskNotification(KafkaTaskNotification notification) {
        if (notification == null) return null;
        CadastreChangeKafkaTaskNotification result = null;
        result = new CadastreChangeKafkaTaskNotification();
        // A failing copy is only logged. The new object is still returned and replaces the
        // original, possibly with fields unset.
        try {
            BeanUtils.copyProperties(result, notification);
        } catch (Exception exception) {
            logger.error("Error creating 4026 notification: ", exception);
        }

        return result;
    }

    /**
     * Central pipeline shared by every send method. It fires the creation rule, swaps Kafka
     * notifications for their cadastre subclass, stamps each result with the context values and
     * audit data, applies the UNO, CPS and Kafka specifics, and finally resolves the template. It
     * returns the same list it processed.
     */
    private List<TaskNotification> getTaskNotifications(NotificationRuleContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("Run CreateNotificationsRule with: " + ctx.toString());
        }
        List<TaskNotification> notifications = getRuleNotifications(ctx);
        if (logger.isDebugEnabled()) {
            logger.debug("CreateNotificationsRule returned " + notifications.size() + " notifications");
        }

        notifications = specifyKafkaTaskNotifications(notifications);

        // The loop sees the list after the Kafka swap, so instanceof
        // CadastreChangeKafkaTaskNotification below matches the replacements.
        for (TaskNotification notification : notifications) {
            if (notification == null)
                continue;
            if (logger.isDebugEnabled()) {
                logger.debug("CreateNotificationsRule returned notification type: " + notification.getClass().getSimpleName());
            }
            notification.setWatchdogSubject(ctx.subject);
            notification.setClient(ctx.partner);
            notification.setLoan(ctx.product);
            // Overwrites the segment the rule may have set, so the context segment always wins.
            notification.setSegment(ctx.segment);
            notification.setAsset(ctx.asset);
            notification.setCollateral(ctx.collateral);
            // The descriptor is taken from the runtime class. A replaced Kafka notification
            // therefore gets cscollateral/CadastreChangeKafkaTaskNotification, and a UNO one gets
            // cscollateral/UNOTaskNotification.
            notification.setBusinessEntityDescriptorId("cscollateral/" + notification.getClass().getSimpleName());
            setWebDPAuditAttributes(notification);
            if (notification instanceof CadastreChangeKafkaTaskNotification) {
                CadastreChangeKafkaTaskNotification kafka = (CadastreChangeKafkaTaskNotification) notification;
                // The cadastre procedure, change type and event type are set first, so they are
                // already on the object when setDataFields runs.
                kafka.setCadastreProcedureNumber(ctx.cadastreProcedureNumber);
                kafka.setCadastreChangeType(ctx.cadastreChangeType);
                kafka.setCadastreEventType(ctx.cadastreEventType);

                kafka = new KafkaNotificationUtils().setDataFields(kafka);

            }

            if (notification instanceof UNOTaskNotification) {
                UNOTaskNotification uno = ((UNOTaskNotification) notification);
                // Case type is chosen by id first, then by whether a partner is present, then by
                // segment, compared case-insensitively. For example, id 40061 gives CT1165. Id
                // 4010 with a partner and segment retail gives CT1168. With no partner and segment
                // UNKNOWN it gives CT1170. Any other segment, CORPORATE included, only logs a
                // warning and leaves the case type unset.
                if ("4027".equals(ctx.id)) {
                    uno.setCaseType("CT1166");
                } else if ("4006".equals(ctx.id) || "40041".equals(ctx.id) || "40051".equals(ctx.id) || "40061".equals(ctx.id)
                        || "40071".equals(ctx.id) || "40081".equals(ctx.id) || "40091".equals(ctx.id) || "40101".equals(ctx.id)) {
                    uno.setCaseType("CT1165");
                } else if (ctx.partner != null) {
                    if (EnumClientCategory.MSE.name().equalsIgnoreCase(ctx.segment)) {
                        uno.setCaseType("CT1167");
                    } else if (EnumClientCategory.RETAIL.name().equalsIgnoreCase(ctx.segment)) {
                        uno.setCaseType("CT1168");
                    } else if (EnumClientCategory.UNKNOWN.name().equalsIgnoreCase(ctx.segment)) {
                        uno.setCaseType("CT1166");
                    } else {
                        logger.warn("Illegal UNO notification segment: " + ctx.segment);
                    }
                } else {
                    if (EnumClientCategory.MSE.name().equalsIgnoreCase(ctx.segment)) {
                        uno.setCaseType("CT1169");
                    } else if (EnumClientCategory.RETAIL.name().equalsIgnoreCase(ctx.segment)) {
                        uno.setCaseType("CT1170");
                    } else if (EnumClientCategory.UNKNOWN.name().equalsIgnoreCase(ctx.segment)) {
                        uno.setCaseType("CT1170");
                    } else {
                        logger.warn("Illegal UNO notification segment: " + ctx.segment);
                    }
                }
            }

            // Every CPS notification gets the source system. The request type is set only for the
            // exact uppercase names MSE or RETAIL. Unlike the UNO branch this comparison is
            // case-sensitive, so other values leave the request type unset.
            if (notification instanceof CPSTaskNotification) {
                CPSTaskNotification cps = (CPSTaskNotification) notification;
                cps.setSourceSystem("COLMAN");
                if (EnumClientCategory.MSE.name().equals(ctx.segment)) {
                    cps.setRequestType("COLM_MSE_CHECK_COVERAGE");
                }
                if (EnumClientCategory.RETAIL.name().equals(ctx.segment)) {
                    cps.setRequestType("COLM_CHECK_COVERAGE_HZL");
                }

                // Loans are gathered through both loan-collateral links and relation change items,
                // with no loan-state filter here. CPSProductData picks the main product from the
                // merged rows. Without a main product the notification stays without XML and only
                // an error is logged. With no collateral in the context, no queries run at all.
                if (ctx.collateral != null) {
                    List<Object[]> results = runJPQLQuery(
                            "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral JOIN collateral.loanCollateralLinks link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner WHERE collateral=? ",
                            new Object[] { ctx.collateral });
                    List<Object[]> results2 = runJPQLQuery(
                            "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral JOIN collateral.relationChangeItems link JOIN link.basicLoan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner WHERE collateral=? ",
                            new Object[] { ctx.collateral });
                    results.addAll(results2);
                    CPSProductData cpsProductData = new CPSProductData(results);
                    if (cpsProductData.main == null) {
                        logger.error("CPS notification without main product!!!");
                    } else {
                        cps.setNotificationXML(cpsUtils.getNotificationXML(cpsProductData, cps));
                    }
                }
            }

            // Runs last, so the template sees every field set above.
            NotificationTemplateResolver.resolve(notification, null, null);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Generated notification count: " + notifications.size());
        }
        return notifications;
    }

    /**
     * Handles a partner-related legal relationship change. It reattaches the change and its
     * watchdog partner if detached, then saves a new subject before any rule runs. It enriches the
     * partner with the values the U4 selector rule reads and asks that rule for a message id. It
     * builds one context per matched partner, and saves the subject again with the notifications
     * added.
     */
    @Override
    public void sendU4Notification(PartnerOtherLegalRelationship change, CadastreProcedure cadastreProcedure, String cadastreChangeType, String cadastreEventType) {
        if (logger.isDebugEnabled()) {
            logger.debug("sendU4Notification(" + change.getId() + ")");
        }
        Session session = getEntityManager().unwrap(Session.class);
        // session.update reattaches detached instances so lazy collections such as the partner's
        // matches can be read in this transaction.
        if (!getEntityManager().contains(change)) {
            session.update(change);
        }
        WatchdogPartner watchdogPartner = change.getWatchdogPartner();
        if (!getEntityManager().contains(watchdogPartner)) {
            session.update(watchdogPartner);
        }

        WatchdogTaskNotificationSubject subject = new WatchdogTaskNotificationSubject();
        setWebDPAuditAttributes(subject);

        subject.setCadastreProcedure(cadastreProcedure);
        subject.setCadastreLegalRelType(change.getCadastreLegalRelType());
        subject.setWatchdogPartner(watchdogPartner);
        subject.setChange(change);
        // The subject is saved before the selector runs. If the rule returns no id, the method
        // returns early and this subject stays persisted with no notifications.
        save(subject, methodExecutionContext);

        watchdogPartner.setChangeType(change.getChangeType());
        watchdogPartner.setCadastreLegalRelType(change.getCadastreLegalRelType());
        // Category, forbidden alerts and ratings must be on the partner before getU4NotificationId
        // fires, because the selector rule receives the partner object itself.
        watchdogPartner.setClientCategory(getClientCategory(watchdogPartner));
        watchdogPartner.setForbiddenAlerts(getForbiddenAlerts(watchdogPartner));
        watchdogPartner.setClientRatings(getClientRatings(watchdogPartner));
        String id = getU4NotificationId(watchdogPartner);
        if (id == null) {
            return;
        }
        Map<String, NotificationRuleContext> ctxMap = new HashMap<>();
        // Without matches, one context is built carrying only id and subject, with no segment,
        // partner, entity or cadastre data. It is keyed by its toString.
        if (watchdogPartner.getMatches().isEmpty()) {
            NotificationRuleContext ctx = new NotificationRuleContext();
            ctx.id = id;
            ctx.subject = subject;

            ctxMap.put(ctx.toString(), ctx);
        } else {
            for (WatchdogPartnerMatch match : watchdogPartner.getMatches()) {
                NotificationRuleContext ctx = new NotificationRuleContext();
                ctx.id = id;
                ctx.subject = subject;
                ctx.segment = watchdogPartner.getClientCategory();
                ctx.partner = match.getPartner();
                ctx.entity = match.getPartner();
                ctx.cadastreProcedureNumber = (cadastreProcedure != null ? cadastreProcedure.getCadastreProcedureNumber() : null);
                ctx.cadastreChangeType = cadastreChangeType;
                ctx.cadastreEventType = cadastreEventType;
                // The key is the id plus the partner's string form. Two matches for the same
                // partner under one id collapse into a single context, and the later match wins.
                ctxMap.put(ctx.id + "_" + ctx.entity, ctx);
            }
        }

        for (NotificationRuleContext ctx : ctxMap.values()) {
            subject.getNotifications().addAll(getTaskNotifications(ctx));
        }
        // The second save persists the notifications added to the subject's collection above.
        save(subject, methodExecutionContext);
    }

    /**
     * Fires U4NotificationSelector on the enriched partner and reads the chosen message id from
     * the object the rule returns. A null id means no notification should be sent.
     */
    private String getU4NotificationId(WatchdogPartner watchdogPartner) {
        if (logger.isDebugEnabled()) {
            logger.debug("Run rule U4NotificationSelector with:\nchangeType = " + watchdogPartner.getChangeType() + "\ncadastreLegalRelType = "
                    + watchdogPartner.getCadastreLegalRelType() + "\nsegment = " + watchdogPartner.getClientCategory() + "\nmatchQuality = "
                    + watchdogPartner.getMatchQuality() + "\nforbiddenAlerts = " + watchdogPartner.getForbiddenAlerts() + "\nexposurey = "
                    + watchdogPartner.getExposureOfProvider() + "\nclientRaitings = " + watchdogPartner.getClientRatings() + "\nisCSDeptor = "
                    + watchdogPartner.getIsCSDebtor() + "\nisCSProvider = " + watchdogPartner.getIsCSCollProvider());
        }
        watchdogPartner = (WatchdogPartner) ruleExecutor.fireRule("U4NotificationSelector", watchdogPartner, ColmanRuleFiringContextFactory.createRuleFiringContext(methodExecutionContext));
        String id = watchdogPartner.getNotificationSelectorRuleOutput();
        if (logger.isDebugEnabled()) {
            logger.debug("Rule U4NotificationSelector returned with message id: " + id);
        }
        return id;
    }

    /**
     * Scenario for removal of a third-party pledge. Only matches with exactly one processing
     * result are evaluated, which is the same rule prepareMatchingGroup uses to decide whether a
     * placeholder match is needed. All notifications are added to the group's subject and saved
     * once at the end.
     */
    @Override
    public void sendU6RemovalOfTPPNotification(WatchdogRealEstateMatchingGroup wdMatchingGroup) {
        if (logger.isDebugEnabled()) {
            logger.debug("sendU6RemovalOfTPPNotification(" + wdMatchingGroup.getId() + ")");
        }
        // Must run first. It reattaches the group, guarantees a subject exists and may add a
        // placeholder match, so the loop always has something to evaluate.
        prepareMatchingGroup(wdMatchingGroup, EnumU6BusinessScenario.REMOVAL_TPP);
        Map<String, NotificationRuleContext> ctxMap = new HashMap<>();
        for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
            if (match.getProcessingResults() == null || match.getProcessingResults().size() != 1) {
                continue;
            }
            // The selector reads the current processing result from the match, so it must be set
            // before getU6RemovalOfTPPNotificationId is called.
            match.setProcessingResult(match.getProcessingResults().get(0));
            String id = getU6RemovalOfTPPNotificationId(match);
            if (id == null) {
                continue;
            }

            NotificationRuleContext ctx = new NotificationRuleContext();
            ctx.id = id;
            ctx.subject = wdMatchingGroup.getNotification();
            ctx.segment = wdMatchingGroup.getSegment();
            ctx.asset = match.getFunctionalUnit();
            ctx.entity = match.getFunctionalUnit();
            ctx.cadastreProcedureNumber = (match.getCadastreProcedure() != null ? match.getCadastreProcedure().getCadastreProcedureNumber() : null);
            ctx.cadastreChangeType = wdMatchingGroup.getChangeType();
            // Falls back to the literal U6 when the group has no cadastre event.
            ctx.cadastreEventType = (wdMatchingGroup.getCadastreEvent() != null ? wdMatchingGroup.getCadastreEvent().getEventType() : "U6");

            // For id 4037 the context also gets a loan. The functional unit comes from this match,
            // or else from the first match in the group whose unit has an id, which covers the
            // placeholder match that has no unit. From that unit the youngest live collateral is
            // taken, then its main active loan. If any step finds nothing, the product stays null,
            // because getPartner never returns null.
            if ("4037".equals(ctx.id)) {
                FunctionalUnit functionalUnit = match.getFunctionalUnit();
                if (functionalUnit == null) {
                    FunctionalUnitMatch fuMatch = wdMatchingGroup.getMatchedFunctionalUnits().stream()
                            .filter(fum -> fum.getFunctionalUnit() != null && fum.getFunctionalUnit().getId() != null).findFirst()
                            .orElse(null);
                    if (fuMatch != null) {
                        functionalUnit = fuMatch.getFunctionalUnit();
                    }
                }
                Collateral collateral = getYoungestCollateral(functionalUnit);

                Pair<Partner, BasicLoan> debtorAndLoan = getPartner(collateral);
                ctx.product = debtorAndLoan.getSecond();
            }
            ctxMap.put(ctx.id + "_" + ctx.entity, ctx);
        }
        for (NotificationRuleContext ctx : ctxMap.values()) {
            wdMatchingGroup.getNotification().getNotifications().addAll(getTaskNotifications(ctx));
        }
        save(wdMatchingGroup.getNotification(), methodExecutionContext);
    }

    /**
     * Returns the non-TERMINATED collateral with the latest createTime, or null. Collaterals
     * without a createTime are ignored. The comparison is strict, so on equal times the first one
     * found is kept.
     */
    private Collateral getYoungestCollateral(CollateralAsset asset) {
        if (asset == null || CollectionUtils.isEmpty(asset.getCollaterals())) {
            return null;
        }
        Collateral youngest = null;
        for (Collateral collateral : asset.getCollaterals()) {
            if (collateral.getCreateTime() != null && !Collateral.States.TERMINATED.getText().equals(collateral.getState())
                    && (youngest == null || collateral.getCreateTime().after(youngest.getCreateTime()))) {
                youngest = collateral;
            }
        }
        return youngest;
    }

    /**
     * Fires U6TPPNotificationSelector on the match. The debug line dereferences
     * getProcessingResult(), so a current result must already be set when debug logging is on.
     */
    private String getU6RemovalOfTPPNotificationId(FunctionalUnitMatch match) {
        if (logger.isDebugEnabled()) {
            logger.debug("Run rule U6TPPNotificationSelector with:\ncandidatesForPerfectMatch = "
                    + match.getRealEstateGroup().getCandidatesForPerfectMatch() + "\npledgeTerminationResult = "
                    + match.getProcessingResult().getPledgeTerminationResult());
        }
        match = (FunctionalUnitMatch) ruleExecutor.fireRule("U6TPPNotificationSelector", match, ColmanRuleFiringContextFactory.createRuleFiringContext(methodExecutionContext));
        String id = match.getNotificationSelectorRuleOutput();
        if (logger.isDebugEnabled()) {
            logger.debug("Rule U6TPPNotificationSelector returned with message id: " + id);
        }
        return id;
    }

    /**
     * Scenario for other legal relationships on real estate. Every match is evaluated, without a
     * processing-result filter. Before the selector runs, prepareMatchingGroupForJPV adds the
     * derived inputs it needs. The new notifications are filtered against the subject's existing
     * ones before they are attached and saved.
     */
    @Override
    public void sendU6OtherLegalRelationForRealEstate(WatchdogRealEstateMatchingGroup wdMatchingGroup) {
        if (logger.isDebugEnabled()) {
            logger.debug("sendU6OtherLegalRelationForRealEstate(" + wdMatchingGroup.getId() + ")");
        }
        // With this scenario prepareMatchingGroup adds a placeholder only when the group has no
        // matches at all.
        prepareMatchingGroup(wdMatchingGroup, EnumU6BusinessScenario.OTHER_RE_JPV);
        prepareMatchingGroupForJPV(wdMatchingGroup);
        Map<String, NotificationRuleContext> ctxMap = new HashMap<>();
        for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
            String id = getU6OtherLegalRelationForRealEstateNotificationId(match);
            if (id == null) {
                continue;
            }

            NotificationRuleContext ctx = new NotificationRuleContext();
            ctx.id = id;
            ctx.subject = wdMatchingGroup.getNotification();
            // A match of quality NONE is always treated as RETAIL. The placeholder match from
            // prepareMatchingGroup has quality NONE, so it always gets RETAIL here.
            ctx.segment = (EnumMatchQuality.NONE.name().equals(match.getMatchQuality()) ? EnumClientCategory.RETAIL.name() : wdMatchingGroup.getSegment());
            ctx.asset = match.getFunctionalUnit();
            ctx.entity = match.getFunctionalUnit();
            ctx.cadastreProcedureNumber = (match.getCadastreProcedure() != null ? match.getCadastreProcedure().getCadastreProcedureNumber() : null);
            ctx.cadastreChangeType = wdMatchingGroup.getChangeType();
            ctx.cadastreEventType = (wdMatchingGroup.getCadastreEvent() != null ? wdMatchingGroup.getCadastreEvent().getEventType() : "U6");

            if ("4037".equals(ctx.id)) {
                FunctionalUnit functionalUnit = match.getFunctionalUnit();
                if (functionalUnit == null) {
                    FunctionalUnitMatch fuMatch = wdMatchingGroup.getMatchedFunctionalUnits().stream()
                            .filter(fum -> fum.getFunctionalUnit() != null && fum.getFunctionalUnit().getId() != null).findFirst()
                            .orElse(null);
                    if (fuMatch != null) {
                        functionalUnit = fuMatch.getFunctionalUnit();
                    }
                }
                Collateral collateral = getYoungestCollateral(functionalUnit);

                Pair<Partner, BasicLoan> debtorAndLoan = getPartner(collateral);
                ctx.product = debtorAndLoan.getSecond();
            }
            ctxMap.put(ctx.id + "_" + ctx.entity, ctx);
        }

        // Results are collected in a separate list so the check below can inspect the subject's
        // notifications as they stood before this call, and so it removes only newly built
        // entries.
        List<TaskNotification> notifications = new ArrayList<>();
        for (NotificationRuleContext ctx : ctxMap.values()) {
            notifications.addAll(getTaskNotifications(ctx));
        }
        // a group that already has notifications gets no 4038 notification
        if (!wdMatchingGroup.getNotification().getNotifications().isEmpty()) {
            // Each newly built notification with event id 4038 is removed in place. All other ids
            // pass through.
            for (ListIterator<TaskNotification> iterator = notifications.listIterator(); iterator.hasNext();) {
                if ("4038".equals(iterator.next().getEventId())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(wdMatchingGroup + " already has notifications do not send 4038. (CSC-21698)");
                    }
                    iterator.remove();
                }
            }
        }
        wdMatchingGroup.getNotification().getNotifications().addAll(notifications);
        save(wdMatchingGroup.getNotification(), methodExecutionContext);
    }

    /**
     * Fires U6JPVNotificationSelector. Most of its inputs, such as ratings, exposure bounds,
     * withdrawal flag, partner flags and descriptions, are the values written by
     * prepareMatchingGroupForJPV.
     */
    private String getU6OtherLegalRelationForRealEstateNotificationId(FunctionalUnitMatch match) {
        if (logger.isDebugEnabled()) {
            logger.debug("Run rule U6JPVNotificationSelector with:\nchangeType = " + match.getRealEstateGroup().getChangeType() + "\ncadastreLegalRelType = "
                    + match.getRealEstateGroup().getCadastreLegalRelType() + "\nsegment = " + match.getRealEstateGroup().getSegment()
                    + "\nrealEstateRelatedForUsed = " + match.getRealEstateGroup().getRealEstateRelatedForUsed() + "\npartyWithRelationshipForUsed = "
                    + match.getRealEstateGroup().getPartyWithRelationshipForUsed() + "\nrealEstateRelatedToUsed = "
                    + match.getRealEstateGroup().getRealEstateRelatedToUsed() + "\npartyWithRelationshipToUsed = "
                    + match.getRealEstateGroup().getPartyWithRelationshipToUsed() + "\nmatchQuality = " + match.getMatchQuality()
                    + "\npartnerForMatchQuality = " + match.getRealEstateGroup().getPartnerForMatchQuality() + "\npartnerToMatchQuality = "
                    + match.getRealEstateGroup().getPartnerToMatchQuality() + "\nminExposure = " + match.getRealEstateGroup().getMinExposure()
                    + "\nmaxExposure = " + match.getRealEstateGroup().getMaxExposure() + "\nclientRaiting = " + match.getClientRatings()
                    + "\nwithdrawalPossible = " + match.getRealEstateGroup().getWithdrawalPossible() + "\npartnerForIsCSDeptor = "
                    + match.getRealEstateGroup().getPartnerForIsCSDebtor() + "\npartnerForIsCSProvider " + match.getRealEstateGroup().getPartnerForIsCSCollProvider()
                    + "\npartnerToIsCSDeptor = " + match.getRealEstateGroup().getPartnerToIsCSDebtor() + "\npartnerToIsCSProvider = "
                    + match.getRealEstateGroup().getPartnerToIsCSCollProvider() + "\njpvDescription = " + match.getRealEstateGroup().getJpvDescription()
                    + "\njpvAdditionalDescription = " + match.getRealEstateGroup().getJpvAdditionalDescription());
        }
        match = (FunctionalUnitMatch) ruleExecutor.fireRule("U6JPVNotificationSelector", match, ColmanRuleFiringContextFactory.createRuleFiringContext(methodExecutionContext));
        String id = match.getNotificationSelectorRuleOutput();
        if (logger.isDebugEnabled()) {
            logger.debug("Rule U6JPVNotificationSelector returned with message id: " + id);
        }
        return id;
    }

    /**
     * Pledge-creation scenario. Matches whose quality does not allow the process are skipped.
     * Every processing result of the remaining matches is evaluated separately, and each selected
     * id yields a context for that result's collateral, its main debtor and its main active loan.
     */
    @Override
    public void sendU6CeationOfPledgeNotification(WatchdogRealEstateMatchingGroup wdMatchingGroup) {
        if (logger.isDebugEnabled()) {
            logger.debug("sendU6CeationOfPledgeNotification(" + wdMatchingGroup.getId() + ")");
        }
        prepareMatchingGroup(wdMatchingGroup, EnumU6BusinessScenario.PLEDGE_CREATION_FOR_CESKA);
        Map<String, NotificationRuleContext> ctxMap = new HashMap<>();
        for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
            if (!match.isMatchQualityAllowedForProcessU6PledgeCreationForCesca()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(match + " isMatchQualityAllowedForProcessU6PledgeCreationForCesca() == false");
                }
                continue;
            }
            // Each result becomes the match's current processing result before the selector fires,
            // because the rule reads it from the match.
            for (ProcessingResult result : match.getProcessingResults()) {
                match.setProcessingResult(result);
                String id = getU6CeationOfPledgeNotificationId(match);
                if (id == null) {
                    continue;
                }

                NotificationRuleContext ctx = new NotificationRuleContext();
                // An OtherAgreement resolves to its collateral. Any other non-Collateral type
                // throws IllegalArgumentException out of this method.
                Collateral collateral = getCollateral(result.getAbstractCollateral());
                ctx.id = id;
                ctx.subject = wdMatchingGroup.getNotification();
                ctx.segment = wdMatchingGroup.getSegment();
                // The asset comes from the collateral when the collateral has one, otherwise from
                // the matched functional unit.
                ctx.asset = (collateral != null && collateral.getCollateralAsset() != null ? collateral.getCollateralAsset() : match.getFunctionalUnit());
                ctx.collateral = collateral;
                ctx.entity = collateral;
                Pair<Partner, BasicLoan> debtorAndLoan = getPartner(collateral);
                ctx.partner = debtorAndLoan.getFirst();
                ctx.product = debtorAndLoan.getSecond();
                ctx.cadastreProcedureNumber = (match.getCadastreProcedure() != null ? match.getCadastreProcedure().getCadastreProcedureNumber() : null);
                ctx.cadastreChangeType = wdMatchingGroup.getChangeType();
                ctx.cadastreEventType = (wdMatchingGroup.getCadastreEvent() != null ? wdMatchingGroup.getCadastreEvent().getEventType() : "U6");
                if (logger.isDebugEnabled()) {
                    logger.debug("NotificationRuleContext: " + ctx);
                }
                // Keyed by id plus collateral. Two results selecting the same id for the same
                // collateral produce one context, and results without a collateral share the key
                // ending in _null.
                ctxMap.put(ctx.id + "_" + ctx.entity, ctx);
            }
        }
        // Ids 4004 to 4010 get a trailing 1 unless the segment is exactly CORPORATE or the
        // collateral secures an active loan from source system SB. For example 4006 becomes 40061,
        // which getTaskNotifications maps to case type CT1165 for UNO notifications. The suffix is
        // applied before the creation rule fires, so the rule receives the new id.
        for (NotificationRuleContext ctx : ctxMap.values()) {
            if ("4004".equals(ctx.id) || "4005".equals(ctx.id) || "4006".equals(ctx.id) || "4007".equals(ctx.id) || "4008".equals(ctx.id) || "4009".equals(ctx.id)
                    || "4010".equals(ctx.id)) {
                if (!"CORPORATE".equals(ctx.segment) && notificationShallBeUno(ctx.collateral)) {
                    ctx.id = ctx.id + "1";
                }
            }
            wdMatchingGroup.getNotification().getNotifications().addAll(getTaskNotifications(ctx));
        }
        save(wdMatchingGroup.getNotification(), methodExecutionContext);
    }

    /**
     * Returns false as soon as an active loan with source system SB is linked to the collateral,
     * either through a loan-collateral link or through a relation change item. Otherwise, and for
     * a null collateral, it returns true.
     */
    private boolean notificationShallBeUno(Collateral collateral) {
        if (collateral == null) {
            return true;
        }

        final String STARBANK = "SB";
        List<BasicLoan> linkResults = runJPQLQuery(
                "SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=? AND loan.sourceSystemId=? AND loan.state=?",
                BasicLoan.class, new Object[] { collateral, STARBANK, "active" });
        if (CollectionUtils.isNotEmpty(linkResults)) {
            return false;
        }
        List<BasicLoan> changeItemResults = runJPQLQuery(
                "SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? AND loan.sourceSystemId=? AND loan.state=?",
                BasicLoan.class, new Object[] { collateral, STARBANK, "active" });
        if (CollectionUtils.isNotEmpty(changeItemResults)) {
            return false;
        }
        return true;
    }

    /**
     * True when any non-null loan has a main debtor whose partner's client category equals the
     * CORPORATE text. A null set gives false.
     */
    private boolean hasCorporateMainDeptor(Set<BasicLoan> loans) {
        if (loans == null) {
            return false;
        }
        for (BasicLoan loan : loans) {
            if (loan != null && loan.getMainDebtor() != null && loan.getMainDebtor().getPartner() != null
                    && Partner.ClientCategories.CORPORATE.getText().equals(loan.getMainDebtor().getPartner().getClientCategory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same two queries as the CPS branch but keeps only active loans, and lets
     * CPSProductData pick the main product. It returns that product with its main debtor's
     * partner. It never returns null, only a pair of nulls, so callers can read either element
     * directly.
     */
    private Pair<Partner, BasicLoan> getPartner(Collateral collateral) {
        if (collateral == null) {
            return new Pair<Partner, BasicLoan>(null, null);
        }
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral JOIN collateral.loanCollateralLinks link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner WHERE collateral=? AND loan.state = 'active' ",
                new Object[] { collateral });
        List<Object[]> results2 = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral JOIN collateral.relationChangeItems link JOIN link.basicLoan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner WHERE collateral=? AND loan.state = 'active'",
                new Object[] { collateral });
        results.addAll(results2);
        CPSProductData cpsProductData = new CPSProductData(results);
        if (cpsProductData.main != null) {
            return new Pair<Partner, BasicLoan>(cpsProductData.main.partner, cpsProductData.main.product);
        }
        return new Pair<Partner, BasicLoan>(null, null);
    }

    /**
     * Fires U6PledgeCreateNotificationSelector. The current processing result must be set on the
     * match first, since both the rule inputs and the debug line read it.
     */
    private String getU6CeationOfPledgeNotificationId(FunctionalUnitMatch match) {
        if (logger.isDebugEnabled()) {
            logger.debug("Run rule U6PledgeCreateNotificationSelector with:\nAbstractCollateral = " + match.getProcessingResult().getAbstractCollateral()
                    + "\nCollateral = " + getCollateral(match.getProcessingResult().getAbstractCollateral()) + "\ncandidatesForPerfectMatch = "
                    + match.getRealEstateGroup().getCandidatesForPerfectMatch() + "\npledgeUpdateResult = " + match.getProcessingResult().getPledgeUpdateResult()
                    + "\npledgeActivationResult = " + match.getProcessingResult().getPledgeActivationResult());
        }
        match = (FunctionalUnitMatch) ruleExecutor.fireRule("U6PledgeCreateNotificationSelector", match,
                ColmanRuleFiringContextFactory.createRuleFiringContext(methodExecutionContext));
        String id = match.getNotificationSelectorRuleOutput();
        if (logger.isDebugEnabled()) {
            logger.debug("Rule U6PledgeCreateNotificationSelector returned with message id: " + id);
        }
        return id;
    }

    /**
     * Seal-date registration scenario. Every processing result of every match is evaluated with no
     * quality filter. Contexts are built like the pledge-creation ones, but the event type
     * defaults to U7 when the group has no cadastre event.
     */
    @Override
    public void sendU7RegisterSealDateNotification(WatchdogRealEstateMatchingGroup wdMatchingGroup) {
        if (logger.isDebugEnabled()) {
            logger.debug("sendU7RegisterSealDateNotification(" + wdMatchingGroup.getId() + ")");
        }
        // With a null scenario a placeholder match is added only when the group has no matches.
        prepareMatchingGroup(wdMatchingGroup, null);
        Map<String, NotificationRuleContext> ctxMap = new HashMap<>();
        for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
            for (ProcessingResult result : match.getProcessingResults()) {
                match.setProcessingResult(result);
                String id = getdU7RegisterSealDateNotificationId(match);
                if (id == null) {
                    continue;
                }

                NotificationRuleContext ctx = new NotificationRuleContext();
                Collateral collateral = getCollateral(result.getAbstractCollateral());
                ctx.id = id;
                ctx.subject = wdMatchingGroup.getNotification();
                ctx.segment = wdMatchingGroup.getSegment();
                ctx.asset = (collateral != null && collateral.getCollateralAsset() != null ? collateral.getCollateralAsset() : match.getFunctionalUnit());
                ctx.entity = collateral;
                ctx.collateral = collateral;
                Pair<Partner, BasicLoan> debtorAndLoan = getPartner(collateral);
                ctx.partner = debtorAndLoan.getFirst();
                ctx.product = debtorAndLoan.getSecond();
                ctx.cadastreProcedureNumber = (match.getCadastreProcedure() != null ? match.getCadastreProcedure().getCadastreProcedureNumber() : null);
                ctx.cadastreChangeType = wdMatchingGroup.getChangeType();
                ctx.cadastreEventType = (wdMatchingGroup.getCadastreEvent() != null ? wdMatchingGroup.getCadastreEvent().getEventType() : "U7");
                ctxMap.put(ctx.id + "_" + ctx.entity, ctx);
            }
        }
        for (NotificationRuleContext ctx : ctxMap.values()) {
            wdMatchingGroup.getNotification().getNotifications().addAll(getTaskNotifications(ctx));
        }
        save(wdMatchingGroup.getNotification(), methodExecutionContext);
    }

    /**
     * Fires U7NotificationSelector, which reads the current processing result's seal-date
     * registration result, so it must be set beforehand.
     */
    private String getdU7RegisterSealDateNotificationId(FunctionalUnitMatch match) {
        if (logger.isDebugEnabled()) {
            logger.debug("Run rule U7NotificationSelector with:\ncandidatesForPerfectMatch = " + match.getRealEstateGroup().getCandidatesForPerfectMatch()
                    + "\nmatchQuality = " + match.getMatchQuality() + "\nsealDateRegistrationResult = " + match.getProcessingResult().getSealDateRegistrationResult());
        }
        match = (FunctionalUnitMatch) ruleExecutor.fireRule("U7NotificationSelector", match, ColmanRuleFiringContextFactory.createRuleFiringContext(methodExecutionContext));
        String id = match.getNotificationSelectorRuleOutput();
        if (logger.isDebugEnabled()) {
            logger.debug("Rule U7NotificationSelector returned with message id: " + id);
        }
        return id;
    }

    /**
     * Maps the polymorphic collateral of a processing result to a Collateral. Null stays null, and
     * an OtherAgreement yields its own collateral. Any other subtype throws
     * IllegalArgumentException, which is not caught by the send methods.
     */
    private Collateral getCollateral(AbstractCollateral abstractCollateral) {
        if (abstractCollateral == null) {
            return null;
        }
        if (abstractCollateral instanceof Collateral) {
            return (Collateral) abstractCollateral;
        }
        if (abstractCollateral instanceof OtherAgreement) {
            return ((OtherAgreement) abstractCollateral).getCollateral();
        }
        throw new IllegalArgumentException("AbstractCollateral neather Collateral nor OtherAgreement instance!");
    }

    /**
     * Shared preparation for every U6 and U7 path. It reattaches the group, makes sure it has a
     * saved subject, and adds a placeholder match when nothing would otherwise be evaluated for
     * the given scenario.
     */
    private void prepareMatchingGroup(WatchdogRealEstateMatchingGroup wdMatchingGroup, EnumU6BusinessScenario enumU6BusinessScenario) {
        Session session = getEntityManager().unwrap(Session.class);
        if (!getEntityManager().contains(wdMatchingGroup)) {
            if (logger.isDebugEnabled()) {
                logger.debug(wdMatchingGroup + " is not in the EntityManager.");
            }
            session.update(wdMatchingGroup);
        }

        WatchdogTaskNotificationSubject subject = wdMatchingGroup.getNotification();
        // A new subject takes its cadastre procedure from the group's cadastre event message, so
        // the event and its message must not be null on this path.
        if (subject == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(wdMatchingGroup + " has no subject yet, create new one.");
            }
            subject = new WatchdogTaskNotificationSubject();
            setWebDPAuditAttributes(subject);
            subject.setRealEstateGroup(wdMatchingGroup);
            subject.setCadastreProcedure(wdMatchingGroup.getCadastreEvent().getMessage().getCadastreProcedure());
            subject.setCadastreLegalRelType(wdMatchingGroup.getCadastreLegalRelType());
            subject.setRealEstateGroup(wdMatchingGroup);
            wdMatchingGroup.setNotification(subject);
            save(subject, methodExecutionContext);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(wdMatchingGroup + " already has subject: " + subject);
            }
        }

        // An empty match list always gets a placeholder. For pledge creation, one is also added
        // unless some match is allowed and has at least one result. For removal of a third-party
        // pledge, one is added unless some match has exactly one result. Other scenarios add
        // nothing when matches exist.
        boolean addDummy = wdMatchingGroup.getMatchedFunctionalUnits().isEmpty();
        if (!addDummy) {
            if (EnumU6BusinessScenario.PLEDGE_CREATION_FOR_CESKA.equals(enumU6BusinessScenario)) {
                addDummy = true;
                for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
                    if (match.isMatchQualityAllowedForProcessU6PledgeCreationForCesca() && match.getProcessingResults() != null
                            && !match.getProcessingResults().isEmpty()) {
                        addDummy = false;
                        break;
                    }
                }
            } else if (EnumU6BusinessScenario.REMOVAL_TPP.equals(enumU6BusinessScenario)) {
                addDummy = true;
                for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
                    if (match.getProcessingResults() != null && match.getProcessingResults().size() == 1) {
                        addDummy = false;
                        break;
                    }
                }
            }
        }
        if (addDummy) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching group (id: " + wdMatchingGroup.getId()
                        + ") doesnt contain MatchedFunctionalUnit or all disabled. A new dummy one going to be added.");
            }
            // The placeholder is built to pass the filters of every send method: it is allowed for
            // pledge creation and has exactly one empty processing result. Its quality is NONE and
            // it has no functional unit.
            FunctionalUnitMatch dummyMatch = new FunctionalUnitMatch();
            dummyMatch.setCadastreProcedure(wdMatchingGroup.getCadastreEvent().getMessage().getCadastreProcedure());
            dummyMatch.setRealEstateGroup(wdMatchingGroup);
            dummyMatch.setBusinessEntityDescriptorId("cscollateral/FunctionalUnitMatch");
            dummyMatch.setMatchQualityAllowedForProcessU6PledgeCreationForCesca(true);
            dummyMatch.getProcessingResults().add(new ProcessingResult());
            dummyMatch.setMatchQuality(EnumMatchQuality.NONE.name());
            wdMatchingGroup.getMatchedFunctionalUnits().add(dummyMatch);
        }
    }

    /**
     * Derives the JPV selector inputs. It reads collaterals and loans from the group loaded by id,
     * and writes the results onto the passed group and onto its matches, the placeholder included.
     */
    private void prepareMatchingGroupForJPV(WatchdogRealEstateMatchingGroup wdMatchingGroup) {
        WatchdogRealEstateMatchingGroup group = find(WatchdogRealEstateMatchingGroup.class, wdMatchingGroup.getId());
        // fetch loan links and relation change items per collateral
        Map<Collateral, List<LoanCollateralLink>> linkMap = new HashMap<>();
        // Link and change-item lists are loaded once per collateral and reused by the rating,
        // exposure and withdrawal passes below.
        Map<Collateral, List<RelationChangeItem>> itemMap = new HashMap<>();
        for (FunctionalUnitMatch match : group.getMatchedFunctionalUnits()) {
            if (match.getFunctionalUnit() != null) {
                for (Collateral collateral : match.getFunctionalUnit().getCollaterals()) {
                    linkMap.put(collateral, getLoanCollateralLinks(collateral));
                    itemMap.put(collateral, getRelationChangeItems(collateral));
                }
            }
        }
        // ratings
        Set<String> ratings = new HashSet<>();
        // Ratings come only from ACTIVATED or APPROVED collaterals and from active loans whose
        // main debtor's partner has a rating. The one resulting set is given to every match.
        for (Collateral collateral : linkMap.keySet()) {
            if (!(Collateral.States.ACTIVATED.getText().equals(collateral.getState()) || Collateral.States.APPROVED.getText().equals(collateral.getState()))) {
                continue;
            }
            List<LoanCollateralLink> links = linkMap.get(collateral);
            for (LoanCollateralLink link : links) {
                if ("active".equals(link.getLoan().getState()) && link.getLoan().getMainDebtor() != null && link.getLoan().getMainDebtor().getPartner().getFscsClientRating() != null) {
                    ratings.add(link.getLoan().getMainDebtor().getPartner().getFscsClientRating().getClientRating());
                }
            }
            List<RelationChangeItem> items = itemMap.get(collateral);
            for (RelationChangeItem item : items) {
                if ("active".equals(item.getBasicLoan().getState()) && item.getBasicLoan().getMainDebtor() != null
                        && item.getBasicLoan().getMainDebtor().getPartner().getFscsClientRating() != null) {
                    ratings.add(item.getBasicLoan().getMainDebtor().getPartner().getFscsClientRating().getClientRating());
                }
            }
        }
        for (FunctionalUnitMatch match : wdMatchingGroup.getMatchedFunctionalUnits()) {
            match.setClientRatings(ratings);
        }

        // partners
        if (group.getWatchdogPartnerTo() != null) {
            wdMatchingGroup.setPartnerToMatchQuality(group.getWatchdogPartnerTo().getMatchQuality());
            wdMatchingGroup.setPartnerToIsCSCollProvider(group.getWatchdogPartnerTo().getIsCSCollProvider());
            wdMatchingGroup.setPartnerToIsCSDebtor(group.getWatchdogPartnerTo().getIsCSDebtor());
        }
        if (group.getWatchdogPartnerFor() != null) {
            wdMatchingGroup.setPartnerForMatchQuality(group.getWatchdogPartnerFor().getMatchQuality());
            wdMatchingGroup.setPartnerForIsCSCollProvider(group.getWatchdogPartnerFor().getIsCSCollProvider());
            wdMatchingGroup.setPartnerForIsCSDebtor(group.getWatchdogPartnerFor().getIsCSDebtor());
        }
        // exposure
        BigDecimal maxExposure = BigDecimal.ZERO;
        BigDecimal minExposure = null;
        for (FunctionalUnitMatch match : group.getMatchedFunctionalUnits()) {
            BigDecimal exposure = BigDecimal.ZERO;
            if (match.getFunctionalUnit() != null) {
                for (Collateral collateral : match.getFunctionalUnit().getCollaterals()) {
                    if (!(Collateral.States.ACTIVATED.getText().equals(collateral.getState()) || Collateral.States.APPROVED.getText().equals(collateral.getState()))) {
                        continue;
                    }
                    List<LoanCollateralLink> links = linkMap.get(collateral);
                    for (LoanCollateralLink link : links) {
                        if ("active".equals(link.getLoan().getState()) && link.getLoan().getCurrentLimit() != null) {
                            exposure = exposure.add(link.getLoan().getCurrentLimit());
                        }
                    }
                }
            }
            if (maxExposure.compareTo(exposure) < 0) {
                maxExposure = exposure;
            }
            if (minExposure == null || minExposure.compareTo(exposure) > 0) {
                minExposure = exposure;
            }
        }
        wdMatchingGroup.setMaxExposure(maxExposure);
        // With no matches, min is never assigned and falls back to zero, the same as max.
        wdMatchingGroup.setMinExposure(minExposure != null ? minExposure : BigDecimal.ZERO);
        // watchdog withdrawal
        boolean drawdownEndTrueSeen = false;
        boolean drawdownEndFalseSeen = false;
        for (Collateral collateral : linkMap.keySet()) {
            List<LoanCollateralLink> links = linkMap.get(collateral);
            for (LoanCollateralLink link : links) {
                if (!(link.getLoan() instanceof Loan)) {
                    continue;
                }
                Loan loan = (Loan) link.getLoan();
                if (!drawdownEndTrueSeen && Boolean.TRUE.equals(loan.getDrawdownEnd())) {
                    drawdownEndTrueSeen = true;
                }
                if (!drawdownEndFalseSeen && Boolean.FALSE.equals(loan.getDrawdownEnd())) {
                    drawdownEndFalseSeen = true;
                }
                if (drawdownEndTrueSeen && drawdownEndFalseSeen) {
                    break;
                }
            }
            if (drawdownEndTrueSeen && drawdownEndFalseSeen) {
                break;
            }
        }
        // The flags map to YES, NO, a combined YES, NO when both occur, or N/A when no loan
        // carried either value.
        if (drawdownEndTrueSeen && drawdownEndFalseSeen) {
            wdMatchingGroup.setWithdrawalPossible("YES, NO");
        } else if (drawdownEndTrueSeen) {
            wdMatchingGroup.setWithdrawalPossible("YES");
        } else if (drawdownEndFalseSeen) {
            wdMatchingGroup.setWithdrawalPossible("NO");
        } else {
            wdMatchingGroup.setWithdrawalPossible("N/A");
        }
        // description and additional description
        for (CadastreChange change : group.getCadastreEvent().getChanges()) {
            if (change instanceof RealEstateOtherLegalRelationship) {
                RealEstateOtherLegalRelationship jpv = (RealEstateOtherLegalRelationship) change;
                if (jpv.getCadastreLegalRelType() != null && jpv.getCadastreLegalRelType().equals(group.getCadastreLegalRelType())) {
                    wdMatchingGroup.setJpvDescription(jpv.getDescription());
                    wdMatchingGroup.setJpvAdditionalDescription(jpv.getAdditionalDescription());
                }
            }
        }
    }

    /**
     * Fetch joins load loan, main debtor, partner and rating in the same query, so the later loops
     * walk these paths without further lookups. A null result becomes an empty list.
     */
    private List<LoanCollateralLink> getLoanCollateralLinks(Collateral collateral) {
        List<LoanCollateralLink> links = runJPQLQuery(
                "SELECT DISTINCT link FROM LoanCollateralLink link LEFT JOIN FETCH link.loan loan LEFT JOIN FETCH loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner mainDebtorPartner LEFT JOIN FETCH mainDebtorPartner.fscsClientRating fscsClientRating WHERE link.collateral=? ",
                LoanCollateralLink.class, new Object[] { collateral });
        if (links == null) {
            return Collections.emptyList();
        }
        return links;
    }

    /**
     * Same fetch pattern as the link query, but for relation change items. A null result becomes
     * an empty list.
     */
    private List<RelationChangeItem> getRelationChangeItems(Collateral collateral) {
        List<RelationChangeItem> items = runJPQLQuery(
                "SELECT DISTINCT item FROM RelationChangeItem item LEFT JOIN FETCH item.basicLoan loan LEFT JOIN FETCH loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner mainDebtorPartner LEFT JOIN FETCH mainDebtorPartner.fscsClientRating fscsClientRating WHERE item.collateral=? ",
                RelationChangeItem.class, new Object[] { collateral });
        if (items == null) {
            return Collections.emptyList();
        }
        return items;
    }

    /**
     * Create and last time share one timestamp. The state is CREATED, the last transition is
     * create, and both users are SYSTEM, for subjects and notifications built here before they are
     * saved.
     */
    private void setWebDPAuditAttributes(AuditedEntity entity) {
        Date date = new Date();
        entity.setCreateTime(date);
        entity.setLastTime(date);
        entity.setState(Status.CREATED.toString());
        entity.setLastTransition("create");
        entity.setLastUser("SYSTEM");
        entity.setCreateUser("SYSTEM");
    }

    /**
     * Picks the strongest category among the matched partners, compared case-insensitively:
     * CORPORATE, then MSE, then RETAIL, then UNKNOWN. CORPORATE returns at once. For example,
     * partners RETAIL then MSE give MSE, and MSE then RETAIL also gives MSE. It expects every
     * match to have a partner.
     */
    private String getClientCategory(WatchdogPartner watchdogPartner) {
        String segment = EnumClientCategory.UNKNOWN.name();
        for (WatchdogPartnerMatch match : watchdogPartner.getMatches()) {
            if (EnumClientCategory.CORPORATE.name().equalsIgnoreCase(match.getPartner().getClientCategory())) {
                return EnumClientCategory.CORPORATE.name();
            } else if (EnumClientCategory.MSE.name().equalsIgnoreCase(match.getPartner().getClientCategory())) {
                segment = EnumClientCategory.MSE.name();
            }
            if (!segment.equals(EnumClientCategory.MSE.name()) && EnumClientCategory.RETAIL.name().equalsIgnoreCase(match.getPartner().getClientCategory())) {
                segment = EnumClientCategory.RETAIL.name();
            }
        }
        return segment;
    }

    /**
     * Returns the active alert types that every matched partner has, the intersection. For
     * example, partner alerts A,B and B,C give B. Matches without a partner are skipped. With no
     * partners, or a first partner without active alerts, the result is empty.
     */
    public Set<String> getForbiddenAlerts(WatchdogPartner watchdogPartner) {
        Set<String> alertsHasAll = new HashSet<>();
        Set<String> alerts;
        boolean firstPartner = true;
        for (WatchdogPartnerMatch match : watchdogPartner.getMatches()) {
            if (match.getPartner() == null) {
                continue;
            }

            alerts = new HashSet<>();
            for (ClientAlert clientAlert : match.getPartner().getClientAlerts()) {
                if (clientAlert.getType() == null || !Boolean.TRUE.equals(clientAlert.getActive())) {
                    continue;
                }
                if (firstPartner) {
                    alertsHasAll.add(clientAlert.getType());
                }
                alerts.add(clientAlert.getType());
            }
            firstPartner = false;

            alertsHasAll.retainAll(alerts);
        }
        return alertsHasAll;
    }

    /**
     * Union of the non-null client ratings of all matched partners. It is empty when none have a
     * rating.
     */
    private Set<String> getClientRatings(WatchdogPartner watchdogPartner) {
        Set<String> ratings = new HashSet<>();
        for (WatchdogPartnerMatch match : watchdogPartner.getMatches()) {
            if (match.getPartner() != null && match.getPartner().getFscsClientRating() != null && match.getPartner().getFscsClientRating().getClientRating() != null) {
                ratings.add(match.getPartner().getFscsClientRating().getClientRating());
            }
        }
        return ratings;
    }

    /**
     * Loads the cadastre change with the same id as the given relationship, then returns the
     * single subject attached to that change with its notifications fetched.
     */
    public WatchdogTaskNotificationSubject getNotificationForJPV(PartnerOtherLegalRelationship partnerJPV) {
        CadastreChange cadastreChange = find(CadastreChange.class, partnerJPV.getId());
        return runJPQLQueryWithSingleResult(
                "select DISTINCT subject from WatchdogTaskNotificationSubject subject LEFT JOIN FETCH subject.notifications notifications where subject.change = ?",
                WatchdogTaskNotificationSubject.class, new Object[] { cadastreChange });
    }

    /**
     * The map goes from cadastre procedure number to assets. Each asset gets its own context with
     * segment UNKNOWN, change type INS and event type U3. Nothing is done for an empty map or an
     * empty id.
     */
    @Override
    public void sendAutomaticErasureOfItemsNotifications(Map<String, Set<CollateralAsset>> collateralAssets, String notificationId) {
        if (CollectionUtils.isEmpty(collateralAssets) || StringUtils.isEmpty(notificationId)) {
            return;
        }

        Map<String, NotificationRuleContext> ctxMap = new HashMap<>();

        for (String cadastreProcedureNumber : collateralAssets.keySet()) {
            for (CollateralAsset collateralAsset : collateralAssets.get(cadastreProcedureNumber)) {
                NotificationRuleContext ctx = new NotificationRuleContext();
                ctx.id = notificationId;
                ctx.segment = EnumClientCategory.UNKNOWN.name();
                ctx.asset = collateralAsset;
                ctx.entity = collateralAsset;
                ctx.cadastreProcedureNumber = cadastreProcedureNumber;
                ctx.cadastreChangeType = "INS";
                ctx.cadastreEventType = "U3";
                // Keyed by id plus the asset's string form. An asset listed under two procedure
                // numbers yields one context, the one iterated last.
                ctxMap.put(ctx.id + "_" + ctx.entity, ctx);
            }
        }

        // There is no subject on this path, so the notifications carry a null watchdog subject and
        // are saved directly, one batch per context.
        for (NotificationRuleContext ctx : ctxMap.values()) {
            saveBatch(getTaskNotifications(ctx), methodExecutionContext);
        }
    }

}
