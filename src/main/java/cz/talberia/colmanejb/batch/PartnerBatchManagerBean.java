/*
 * Applies staged partner records from batch jobs to the partner model: tax residency and CRM alert
 * stages change a single partner, while client merge stages move what a slave partner owns onto a
 * master partner and then delete the slave. Each stage method branches on its Y flags for insert,
 * update or delete, changes entities through the inherited save and delete helpers, and on most
 * paths ends by marking the stage PROCESSED and saving it. A merge runs in a fixed order: it moves
 * partner roles, costs and revenues, documents, modelings and task notifications; it then reloads
 * the slave, removes its nested data, rewrites the merge history and deletes the slave before
 * notifying on the master. Client rating merges run wholly in a database stored procedure over the
 * Hibernate session's JDBC connection, and the batch execution log records either the processed
 * count or the failure.
 */
package cz.talberia.colmanejb.batch;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.notifications.CrmNotificationsStage;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.ClientMergeSplitStage;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.MergedPartner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.TaxResidencyStage;
import cz.talberia.colman.model.workout.AssignmentRevenue;
import cz.talberia.colman.model.workout.Cost;
import cz.talberia.colman.model.workout.DCAssignmentRevenue;
import cz.talberia.colman.model.workout.DCCost;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.PartnerBatchManager;
import cz.talberia.colmanapi.description.PartnerRoleDescriptionManager;
import cz.talberia.colmanapi.exception.CSOperationException;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.batch.logging.DbLogProcessor;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Stateless session bean. The save, delete, find, saveBatch, deleteBatch, runJPQLQuery,
 * addProcessingFlag, getDaysBetween and getMethodExecutionContext helpers are inherited, as are
 * the batch log managers and universalLanguageManager.
 */
@Stateless
public class PartnerBatchManagerBean extends CSBatchManagerBean implements PartnerBatchManager{

    /**
     * Keys of the parameter map handed to the notification manager; the merge and split
     * notifications put partner objects, names, cluids, registration numbers and the moved role
     * list under these names.
     */
    private static final String NOTIFICATION_PARAM_IC_MASTER = "icMaster";
    private static final String NOTIFICATION_PARAM_IC_SLAVE = "icSlave";
    private static final String NOTIFICATION_PARAM_CLUID_MASTER = "cluidMaster";
    private static final String NOTIFICATION_PARAM_NAME_MASTER = "nameMaster";
    private static final String NOTIFICATION_PARAM_CLUID_SLAVE = "cluidSlave";
    private static final String NOTIFICATION_PARAM_NAME_SLAVE = "nameSlave";
    private static final String NOTIFICATION_PARAM_PARTNER_ROLE_LIST = "partnerRoleList";
    private static final String NOTIFICATION_PARAM_SLAVE_PARTNER = "slavePartner";
    private static final String NOTIFICATION_PARAM_MASTER_PARTNER = "masterPartner";

    /**
     * Joined as package.procedure into the JDBC call escape built in callStoredProcedure, giving
     * cms_partner_package.merge_client_ratings.
     */
    private static final String PARTNER_PACKAGE_NAME = "cms_partner_package";

    private static final String CLIENT_RATING_MERGE_SP_NAME = "merge_client_ratings";

    private static final Logger logger = LoggerFactory.getLogger(PartnerBatchManager.class);

    /**
     * A stage flag counts as set only when it equals this value, ignoring case.
     */
    private static final String YES_FLAG = "Y";

    /**
     * Database error code that callStoredProcedure treats as the procedure reaching its failure
     * limit, as opposed to any other failure.
     */
    public static final int TOO_MANY_ERRORS_ERR_CODE = 20132;

    /**
     * Used to fire the alert, merge and split notifications.
     */
    @EJB
    private CSNotificationManager notificationManager;

    @EJB
    private CrudManager crudManager;

    /**
     * Supplies the product, collateral and insurance checks for alerts, the lookup of a missing
     * master partner and the cleanup of a slave before it is deleted.
     */
    @EJB
    private PartnerManager partnerManager;

    @EJB
    private PartnerRoleDescriptionManager partnerRoleDescriptionManager;

    /**
     * Only used to check for an active loan before a split notification is sent.
     */
    @EJB
    private BasicLoanManager basicLoanManager;

    /**
     * Null-safe: a null or empty flag gives false, and both Y and y give true.
     */
    private boolean isFlagTrue(final String value) {
        return StringUtils.equalsIgnoreCase(value, YES_FLAG);
    }

    /**
     * Copies the tax residency from the stage onto the partner, or clears it when the stage is a
     * delete. Insert and update are handled alike, and a stage with none of the three flags set
     * throws before the partner is touched. Organizations get only the residency value, while
     * persons also get the end date. For any other partner subtype nothing is changed, yet the
     * stage is still marked processed.
     */
    @Override
    public void doTaxResidencyProcessTask(Partner partner, TaxResidencyStage taxResidencyStage) {

        String taxResidency = null;
        Date taxResidencyUntil = null;
        // Insert and update are checked first, so they win over delete when several flags are Y.
        if (isFlagTrue(taxResidencyStage.getInsertFlag()) || isFlagTrue(taxResidencyStage.getUpdateFlag())) {
            taxResidency = taxResidencyStage.getTaxResidency();
            taxResidencyUntil = taxResidencyStage.getTaxResidencyUntil();
        } else if (isFlagTrue(taxResidencyStage.getDeleteFlag())) {
            taxResidency = null;
            taxResidencyUntil = null;
        } else {
            throw new IllegalArgumentException("Insert/Update/Delete flag for TaxResidencyStage entity with id " + taxResidencyStage.getId() + " not found");
        }

        if (partner instanceof Organization) {
            Organization organization = (Organization) partner;

            organization.setTaxResidency(taxResidency);

            save(organization, getMethodExecutionContext());

        } else if (partner instanceof Person) {

            Person person = (Person) partner;

            person.setTaxResidency(taxResidency);
            person.setTaxResidencyUntil(taxResidencyUntil);

            save(person, getMethodExecutionContext());
        }

        // Reached only when nothing above threw, so a stage without any flag is never marked here.
        addProcessingFlag("PROCESSED", taxResidencyStage);
        save(taxResidencyStage, getMethodExecutionContext());
    }

    /**
     * Applies one CRM notification stage to the partner's client alerts, matched by source system
     * id and source record id, then may fire notification 1546 and marks the stage processed. An
     * insert for an already matched alert, or an update or delete for a missing one, only logs a
     * warning and still marks the stage. A stage with no flag set throws before anything is
     * marked.
     */
    @Override
    public void doCRMNotificationsProcessTask(Partner partner, CrmNotificationsStage crmNotificationStage) {

        ClientAlert existingClientAlert = null;

        // StringUtils.equals is null-safe, so two null ids also count as a match; the first
        // matching alert wins.
        for (ClientAlert partnerClientAlert : partner.getClientAlerts()) {
            if (StringUtils.equals(partnerClientAlert.getSourceSystemId(), crmNotificationStage.getSourceSystemId())
                    && StringUtils.equals(partnerClientAlert.getSourceSystemRecordId(), crmNotificationStage.getSourceId())) {
                existingClientAlert = partnerClientAlert;
                break;
            }
        }

        // Example: an existing alert of category 2 updated by a stage of category 1 gives true; a
        // later stage of category 1 for the same alert gives false.
        final boolean partnerDeceasedRecently = isPartnerDeceasedRecently(crmNotificationStage, existingClientAlert);

        if (isFlagTrue(crmNotificationStage.getInsertFlag())) {

            if (existingClientAlert != null) {
                logger.warn("ClientAlert entity already exists with id " + existingClientAlert.getId());
            } else {
                ClientAlert clientAlert = new ClientAlert();

                clientAlert.setSourceSystemId(crmNotificationStage.getSourceSystemId());
                clientAlert.setSourceSystemRecordId(crmNotificationStage.getSourceId());
                clientAlert.setPartner(partner);
                // New alerts start in the state machine's CREATED state.
                clientAlert.setState(DefaultStateMachine.Status.CREATED.name());

                // The alert is also added to the partner's collection, and on delete removed from
                // it, keeping that collection in step with the saved and deleted alerts.
                partner.getClientAlerts().add(clientAlert);

                convertClientAlert(clientAlert, crmNotificationStage);

                save(clientAlert, getMethodExecutionContext());
            }
        } else if (isFlagTrue(crmNotificationStage.getUpdateFlag())) {

            if (existingClientAlert == null) {
                logger.warn("Client alert doesn't exists for CrmNotificationsStage entity with id " + crmNotificationStage.getId());
            } else {
                convertClientAlert(existingClientAlert, crmNotificationStage);
            }
        } else if (isFlagTrue(crmNotificationStage.getDeleteFlag())) {

            if (existingClientAlert == null) {
                logger.warn("Client alert doesn't exists for CrmNotificationsStage entity with id " + crmNotificationStage.getId());
            } else {
                partner.getClientAlerts().remove(existingClientAlert);

                delete(existingClientAlert, getMethodExecutionContext());
            }

        } else {
            throw new IllegalArgumentException("Insert/Update/Delete flag for CrmNotificationsStage entity with id " + crmNotificationStage.getId() + " not found");
        }

        // The existing alert was captured before this stage was applied. On insert it stays null,
        // even when a new alert was created. On update, the check ran before convertClientAlert
        // copied the stage's category onto it.
        if(partnerDeceasedRecently){
            // The notification is fired only when the partner has no active product but still has
            // a valid role on an active collateral asset, is collateral provider on an active
            // collateral, or has a valid role on an active insurance. The alert type is passed as
            // its translated display name.
            if(!partnerManager.hasActiveProduct(partner) &&
                    (partnerManager.hasValidPartnerRoleOnActiveCollateralAsset(partner) || partnerManager.isCollateralProviderOnActiveCollateral(partner) || partnerManager.hasValidPartnerRoleOnActiveInsurance(partner))){
                Map<String, Object> customAttrs = new HashMap<>();
                customAttrs.put("clientAlertType", getClientAlertTypeUniv(crmNotificationStage.getType()));
                notificationManager.fireNotification("1546", partner, customAttrs, getMethodExecutionContext());
            }
        }

        addProcessingFlag("PROCESSED", crmNotificationStage);

        save(crmNotificationStage, getMethodExecutionContext());
    }

    /**
     * Turns an alert type code into its display name in the system default language, using the
     * CBCOL_ClientAlertType code base. An empty type, an unknown code or an element without a
     * display name each give an empty string.
     */
    private String getClientAlertTypeUniv(final String type){
        if(StringUtils.isEmpty(type)){
            return "";
        }
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);

        final CodeElement element = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_ClientAlertType", type, "cscollateral");
        if(element != null && !StringUtils.isEmpty(element.getDisplayNameUniv())){
            // The element holds a key rather than text, and the universal language manager
            // resolves it for the system default language.
            return universalLanguageManager.getValue(element.getDisplayNameUniv(), universalLanguageManager.getSystemDefaultLanguage());
        } else {
            return "";
        }
    }

    /**
     * Converts data from CrmNotificationsStage to ClientAlert
     * @param clientAlert target client alert
     * @param crmNotificationStage Stage record
     */
    private void convertClientAlert(ClientAlert clientAlert, CrmNotificationsStage crmNotificationStage) {
        // Every copied field is overwritten, even with null, so an update stage replaces the whole
        // alert content except its source ids, partner and state.
        clientAlert.setCategory(crmNotificationStage.getCategory());
        clientAlert.setType(crmNotificationStage.getType());
        clientAlert.setValidFrom(crmNotificationStage.getValidFrom());

        // The duration is stored as a day count between validFrom and validTo, with the unit fixed
        // to DAYS; when getDaysBetween returns null the duration is cleared as well.
        final Integer days = getDaysBetween(crmNotificationStage.getValidFrom(), crmNotificationStage.getValidTo());
        clientAlert.setDuration(days == null ? null : BigDecimal.valueOf(days));
        clientAlert.setDurationUnit("DAYS");
        clientAlert.setAlertComment(crmNotificationStage.getAlertComment());
        clientAlert.setMessage(crmNotificationStage.getMessage());
        clientAlert.setActive(crmNotificationStage.getActive());
    }

    /**
     * fire client merge notification on partner
     */
    private void sendClientMergeNotification(Partner masterPartner, Partner slavePartner, List<PartnerRole> movedPartnerRoleList, ClientMergeSplitStage cmss){

        // Notification 1324 is fired on the master with the common parameters plus the list of
        // roles that were moved rather than deleted.
        Map<String, Object> params = getCommonNotificationParameters(masterPartner, slavePartner, cmss);

        params.put(NOTIFICATION_PARAM_MASTER_PARTNER, masterPartner);
        params.put(NOTIFICATION_PARAM_SLAVE_PARTNER, slavePartner);
        params.put(NOTIFICATION_PARAM_PARTNER_ROLE_LIST, movedPartnerRoleList);

        notificationManager.fireNotification("1324", masterPartner, params, getMethodExecutionContext());
    }

    /**
     * fire client split notification on partner, only when the master client has an active loan
     */
    private void sendClientSplitNotification(Partner masterPartner, Partner slavePartner, ClientMergeSplitStage cmss) {
        // A null master, or no active loan for the master's cluid, means no notification 1339 is
        // sent at all.
        if (masterPartner != null && basicLoanManager.existsActiveLoanForCluid(masterPartner.getCluid())) {
            Map<String, Object> params = getCommonNotificationParameters(masterPartner, slavePartner, cmss);

            notificationManager.fireNotification("1339", masterPartner, params, getMethodExecutionContext());
        }
    }

    /**
     * Builds the parameters shared by merge and split notifications. Any argument may be null:
     * names, cluids and registration numbers then fall back to empty strings, while the partner
     * entries themselves stay null.
     */
    private Map<String, Object> getCommonNotificationParameters(Partner masterPartner, Partner slavePartner, ClientMergeSplitStage cmss) {
        Map<String, Object> params = Maps.newHashMap();

        params.put(NOTIFICATION_PARAM_MASTER_PARTNER, masterPartner);
        params.put(NOTIFICATION_PARAM_SLAVE_PARTNER, slavePartner);
        params.put(NOTIFICATION_PARAM_NAME_SLAVE, slavePartner != null ? slavePartner.getUnifiedName() : "");
        // Cluids come from the stage record, not from the partners, so they are filled even when a
        // partner was not found.
        params.put(NOTIFICATION_PARAM_CLUID_SLAVE, cmss != null ? cmss.getUniqueClientIdSlave() : "");
        params.put(NOTIFICATION_PARAM_NAME_MASTER, masterPartner != null ? masterPartner.getUnifiedName() : "");
        params.put(NOTIFICATION_PARAM_CLUID_MASTER, cmss != null ? cmss.getUniqueClientIdMaster() : "");

        // Only organizations carry a registration number; for a person the value stays an empty
        // string.
        String icSlave = "";
        if(slavePartner != null && (slavePartner instanceof Organization)){
            icSlave = ((Organization) slavePartner).getRegistrationNumber();
        }
        params.put(NOTIFICATION_PARAM_IC_SLAVE, icSlave);

        String icMaster = "";
        if(masterPartner != null && (masterPartner instanceof Organization)){
            icMaster =  ((Organization) masterPartner).getRegistrationNumber();
        }
        params.put(NOTIFICATION_PARAM_IC_MASTER, icMaster);

        return params;
    }

    /**
     * Processes one merge or split stage. With the insert flag the slave is merged into the
     * master. The update flag is checked separately, so both branches can run; it only marks the
     * stage processed and may send a split notification. A stage with neither flag is left
     * untouched and unmarked.
     */
    @Override
    public void doClientMergeTask(ClientMergeSplitStage cmss, boolean ignoreClientNotFoundInCrm) {

        // Both partners are looked up by cluid before the flags are checked, so the split branch
        // also receives them.
        Partner masterPartner = getPartner(cmss.getUniqueClientIdMaster());
        Partner slavePartner = getPartner(cmss.getUniqueClientIdSlave());

        if (isFlagTrue(cmss.getInsertFlag())) {

            logger.debug("Merge " + cmss.getUniqueClientIdMaster() + " with " + cmss.getUniqueClientIdSlave());
            // Only the case with both partners present goes straight to the merge. Without a slave
            // there is nothing to move, so the method returns with the stage unmarked; without a
            // master, the master is loaded through the partner manager.
            if (masterPartner != null && slavePartner == null) {
                logger.warn("Master partner found " + cmss.getUniqueClientIdMaster() + " but no slave partner found " + cmss.getUniqueClientIdSlave());
                return;
            } else if (masterPartner == null && slavePartner == null) {
                logger.warn("Neither master partner " + cmss.getUniqueClientIdMaster() + " nor slave partner " + cmss.getUniqueClientIdSlave() + " found");
                return;
            } else if (masterPartner == null && slavePartner != null) {
                logger.warn("Master partner not found " + cmss.getUniqueClientIdMaster() + " but slave partner found " + cmss.getUniqueClientIdSlave());

                // retrieve master partner
                masterPartner = partnerManager.loadClientWithoutException(cmss.getUniqueClientIdMaster(), getMethodExecutionContext());

                // The stage is marked and saved first; ignoreClientNotFoundInCrm then chooses
                // between throwing and only logging an error.
                if (masterPartner == null) {
                    // no master partner => skip merge
                    addProcessingFlag("PROCESSED", cmss);
                    save(cmss, getMethodExecutionContext());
                    if (!ignoreClientNotFoundInCrm) {
                        throw new IllegalArgumentException("Master partner with cluid " + cmss.getUniqueClientIdMaster() + " not found in CRM.");
                    } else {
                        logger.error("Master partner with cluid " + cmss.getUniqueClientIdMaster() + " not found in CRM.");
                        return;
                    }
                }
            }

            // Merging a client into itself is refused after the lookups, returning without marking
            // the stage.
            if (cmss.getUniqueClientIdMaster().equals(cmss.getUniqueClientIdSlave())) {
                logger.warn("Master partner " + cmss.getUniqueClientIdMaster() + " is the same as slave partner " + cmss.getUniqueClientIdSlave());
                return;
            }

            // Roles move before documents, so signature sections tied to a role have already
            // followed their role by the time the document step skips them. Each step saves, and
            // several flush, so later steps see the earlier changes.
            List<PartnerRole> movedPartnerRoleList = movePartnerRoles(masterPartner, slavePartner);

            moveCostAndRevenues(masterPartner, slavePartner);

            moveDocuments(masterPartner, slavePartner);

            moveModelings(masterPartner, slavePartner);

            moveTaskNotifications(masterPartner, slavePartner);

            // The slave is reloaded by id after all moves, before its nested data and
            // notifications are removed and it is deleted.
            slavePartner = find(Partner.class, slavePartner.getId());

            partnerManager.deleteNestedPropertiesAndNotifications(slavePartner, getMethodExecutionContext());

            /*
             * 1. Check if in DB exists already merge case for slave client.
             * 2. If no -> insert new one Merged partner
             * 3. If yes -> redirect the records whose master was the slave client to the new master,
             *    and insert a new record unless one already links the slave to the new master.
             */
            String masterCluid = masterPartner.getCluid();
            String slaveCluid = slavePartner.getCluid();
            List<MergedPartner> mergedpartners = getMergeHitory(slaveCluid);
            if (CollectionUtils.isEmpty(mergedpartners)){
                MergedPartner mergedPartner = new MergedPartner();
                mergedPartner.setSlaveCluid(slaveCluid);
                mergedPartner.setMasterCluid(masterCluid);
                save(mergedPartner, getMethodExecutionContext());
            }else {
                Boolean needNewMergeRecord = true;
                // Example: an earlier merge left the record slave A, master B. Merging B into C
                // rewrites it to slave A, master C and adds slave B, master C. If instead C had
                // once been merged into B (slave C, master B), the record becomes master C, its
                // slave C is swapped to B, and it then matches slave B, master C, so no new record
                // is added.
                for (MergedPartner mergedPartner : mergedpartners) {
                    if (slaveCluid.equals(mergedPartner.getMasterCluid())){

                        mergedPartner.setMasterCluid(masterCluid);
                        if (mergedPartner.getSlaveCluid().equals(masterCluid)){
                            mergedPartner.setSlaveCluid(slaveCluid);
                        }
                        if (slaveCluid.equals(mergedPartner.getSlaveCluid()) && masterCluid.equals(mergedPartner.getMasterCluid())){
                            needNewMergeRecord = false;
                        }
                        save(mergedPartner, getMethodExecutionContext());
                    }
                }
                if (needNewMergeRecord){
                    MergedPartner mergedPartner = new MergedPartner();
                    mergedPartner.setSlaveCluid(slaveCluid);
                    mergedPartner.setMasterCluid(masterCluid);
                    save(mergedPartner, getMethodExecutionContext());
                }
            }

            // The slave is deleted only after the history is written, and the stage is marked
            // before the notification is sent; the notification still receives the deleted slave
            // object for its name and parameters.
            delete(slavePartner, getMethodExecutionContext());

            addProcessingFlag("PROCESSED", cmss);
            save(cmss, getMethodExecutionContext());

            sendClientMergeNotification(masterPartner, slavePartner, movedPartnerRoleList, cmss);
        }
        // This is not an else branch: a stage flagged for both insert and update runs the merge
        // and then this split handling too.
        if (isFlagTrue(cmss.getUpdateFlag())) {
            addProcessingFlag("PROCESSED", cmss);
            save(cmss, getMethodExecutionContext());

            sendClientSplitNotification(masterPartner, slavePartner, cmss);
        }
    }

    /**
     * Only modelings in state approved move to the master, and all others are deleted. The slave's
     * list is cleared only when something was moved.
     */
    private void moveModelings(Partner masterPartner, Partner slavePartner) {
        List<ModelingEntity> movedModelingEntities = new ArrayList<>();
        List<ModelingEntity> deletableModelingEntities = new ArrayList<>();
        for (ModelingEntity modeling : slavePartner.getModels()) {
            if ("approved".equals(modeling.getState())) {
                modeling.setPartner(masterPartner);
                movedModelingEntities.add(modeling);
            }
            else {
                deletableModelingEntities.add(modeling);
            }
        }
        if (CollectionUtils.isNotEmpty(movedModelingEntities)) {
            masterPartner.getModels().addAll(movedModelingEntities);
            slavePartner.getModels().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedModelingEntities, getMethodExecutionContext());
        }

        if (CollectionUtils.isNotEmpty(deletableModelingEntities)) {
            deleteBatch(deletableModelingEntities, getMethodExecutionContext());
        }
    }

    /**
     * Hands every DMS document of the slave to the master. ELNNV and internal documents are linked
     * in pairs and moved together, each reloaded through find with its concrete class. Signature
     * sections without a partner role go to the master; those with a role are left to the role
     * move. Afterwards, signatures still pointing to the slave are found by query and get the same
     * treatment.
     */
    private void moveDocuments(Partner masterPartner, Partner slavePartner) {

        // Writes the earlier moves to the database before documents and their signatures are
        // reloaded and queried.
        getEntityManager().flush();

        for (Document document : slavePartner.getOwnedDocumentsInDms()) {
            // A document the master already owns is skipped, so it is not added twice. One example
            // is the internal document of an ELNNV moved earlier in this loop.
            if(masterPartner.equals(document.getOwnerInDms())){
                continue;
            }

            if (document instanceof ELNNV) {
                ELNNV elnnvDocument = find(ELNNV.class, document.getId());
                elnnvDocument.setOwnerInDms(masterPartner);
                masterPartner.getOwnedDocumentsInDms().add(elnnvDocument);

                if (elnnvDocument.getInternalDocument() != null) {
                    InternalDocument internalDocument = find(InternalDocument.class, elnnvDocument.getInternalDocument().getId());
                    internalDocument.setOwnerInDms(masterPartner);
                    masterPartner.getOwnedDocumentsInDms().add(internalDocument);

                    // Calling size() loads the lazy signature collection before it is walked.
                    internalDocument.getPrnSignatureSections().size();
                    for (PrnSignature ps : internalDocument.getPrnSignatureSections()) {
                        if (ps.getPartnerRole() == null) {
                            ps.setPartner(masterPartner);
                        }
                    }
                    save(internalDocument, getMethodExecutionContext());
                }
                save(elnnvDocument, getMethodExecutionContext());
                getEntityManager().flush();
            } else if (document instanceof InternalDocument) {
                InternalDocument internalDocument = find(InternalDocument.class, document.getId());
                internalDocument.setOwnerInDms(masterPartner);
                masterPartner.getOwnedDocumentsInDms().add(internalDocument);

                // Same lazy-load step as for the internal document of an ELNNV, followed by the
                // same rule for signatures without a role.
                internalDocument.getPrnSignatureSections().size();
                for (PrnSignature ps : internalDocument.getPrnSignatureSections()) {
                    if (ps.getPartnerRole() == null) {
                        ps.setPartner(masterPartner);
                    }
                }

                if (internalDocument.getElnnv() != null) {
                    ELNNV elnnv = find(ELNNV.class, internalDocument.getElnnv().getId());
                    elnnv.setOwnerInDms(masterPartner);
                    masterPartner.getOwnedDocumentsInDms().add(elnnv);
                    save(elnnv, getMethodExecutionContext());
                }
                save(internalDocument, getMethodExecutionContext());
                getEntityManager().flush();
            } else {
                document.setOwnerInDms(masterPartner);
                masterPartner.getOwnedDocumentsInDms().add(document);
                save(document, getMethodExecutionContext());
                getEntityManager().flush();
            }
        }

        // The collection is cleared only after the loop, because the loop iterates over it.
        slavePartner.getOwnedDocumentsInDms().clear();

        save(slavePartner, getMethodExecutionContext());
        save(masterPartner, getMethodExecutionContext());

        // Catches signature sections that point to the slave but were not reached through its
        // documents or roles; those with a partner role are again left alone.
        List<PrnSignature> prnSignatures = getPrnSignatures(slavePartner);
        for (PrnSignature ps : prnSignatures) {
            if (ps.getPartnerRole() == null) {
                ps.setPartner(masterPartner);
                save(ps, getMethodExecutionContext());
            }
        }

        getEntityManager().flush();
    }

    /**
     * Moves six cost and revenue collections by one pattern: set the owner on each item, append
     * the items to the master's list, clear the slave's list, then save the master and batch-save
     * the moved items. Empty collections cause no saves, so the master may be saved up to six
     * times.
     */
    private void moveCostAndRevenues(Partner masterPartner, Partner slavePartner) {
        List<Cost> movedCosts = new ArrayList<>();
        for (Cost cost : slavePartner.getCosts()) {
            cost.setPartner(masterPartner);
            movedCosts.add(cost);
        }
        if (CollectionUtils.isNotEmpty(movedCosts)) {
            masterPartner.getCosts().addAll(movedCosts);
            slavePartner.getCosts().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedCosts, getMethodExecutionContext());
        }

        List<RealizationRevenue> movedRealizationRevenues = new ArrayList<>();
        for (RealizationRevenue rr : slavePartner.getRealizationRevenues()) {
            rr.setPartner(masterPartner);
            movedRealizationRevenues.add(rr);
        }
        if (CollectionUtils.isNotEmpty(movedRealizationRevenues)) {
            masterPartner.getRealizationRevenues().addAll(movedRealizationRevenues);
            slavePartner.getRealizationRevenues().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedRealizationRevenues, getMethodExecutionContext());
        }

        List<AssignmentRevenue> movedAssignmentRevenues = new ArrayList<>();
        for (AssignmentRevenue ar : slavePartner.getAssignmentRevenues()) {
            ar.setPartner(masterPartner);
            movedAssignmentRevenues.add(ar);
        }
        if (CollectionUtils.isNotEmpty(movedAssignmentRevenues)) {
            masterPartner.getAssignmentRevenues().addAll(movedAssignmentRevenues);
            slavePartner.getAssignmentRevenues().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedAssignmentRevenues, getMethodExecutionContext());
        }

        List<DCCost> movedDCCosts = new ArrayList<>();
        for (DCCost dccost : slavePartner.getDcCosts()) {
            dccost.setPartner(masterPartner);
            movedDCCosts.add(dccost);
        }
        if (CollectionUtils.isNotEmpty(movedDCCosts)) {
            masterPartner.getDcCosts().addAll(movedDCCosts);
            slavePartner.getDcCosts().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedDCCosts, getMethodExecutionContext());
        }

        List<DCRealizationRevenue> movedDCRealizationRevenues = new ArrayList<>();
        for (DCRealizationRevenue rr : slavePartner.getDcRealizationRevenues()) {
            rr.setPartner(masterPartner);
            movedDCRealizationRevenues.add(rr);
        }
        if (CollectionUtils.isNotEmpty(movedDCRealizationRevenues)) {
            masterPartner.getDcRealizationRevenues().addAll(movedDCRealizationRevenues);
            slavePartner.getDcRealizationRevenues().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedDCRealizationRevenues, getMethodExecutionContext());
        }

        List<DCAssignmentRevenue> movedDCAssignmentRevenues = new ArrayList<>();
        for (DCAssignmentRevenue ar : slavePartner.getDcAssignmentRevenues()) {
            ar.setPartner(masterPartner);
            movedDCAssignmentRevenues.add(ar);
        }
        if (CollectionUtils.isNotEmpty(movedDCAssignmentRevenues)) {
            masterPartner.getDcAssignmentRevenues().addAll(movedDCAssignmentRevenues);
            slavePartner.getDcAssignmentRevenues().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedDCAssignmentRevenues, getMethodExecutionContext());
        }
    }

    /**
     * Moves the slave's partner roles to the master; roles the master already has are deleted.
     * @return the roles moved to the master
     */
    private List<PartnerRole> movePartnerRoles(Partner masterPartner, Partner slavePartner) {
        // Holds only the roles that changed owner; it is returned for the merge notification.
        List<PartnerRole> movedPartnerRoleList = new ArrayList<>();

        List<PartnerRole> newPartnerRoles = new ArrayList<>(slavePartner.getPartnerRoles().size());
        // Collects the collateral providers linked to a duplicated role of another kind. A
        // duplicated collateral provider found in this set is skipped, neither deleted nor moved,
        // but only when the linking role came earlier in the iteration.
        Set<CollateralProvider> skippedCollProviders = new HashSet<>();
        for (PartnerRole partnerRole : slavePartner.getPartnerRoles()) {
            boolean found = false;
            // Loads the lazy signature sections so they can be deleted or reassigned below.
            partnerRole.getPrnSignatureSections().size();
            for (PartnerRole item : masterPartner.getPartnerRoles()) {
                // isSameRole decides whether a slave role duplicates a master role; the first
                // match ends the search.
                if (item.isSameRole(partnerRole)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                logger.info("Partner role of slave was found: " + partnerRole.getId());
                if (partnerRole instanceof CollateralProvider && ((partnerRole instanceof CollateralProvider) && skippedCollProviders.contains((CollateralProvider) partnerRole))) {
                    continue;
                }
                if (!(partnerRole instanceof CollateralProvider)) {
                    partnerRole.getPartnerRole().size();
                    skippedCollProviders.addAll((partnerRole).getPartnerRole());
                }
                logger.info("Partner role of slave was found and deleted: " + partnerRole.getId());
                // A duplicate role is deleted together with its signature sections.
                delete(partnerRole, getMethodExecutionContext());
                for (PrnSignature ps : partnerRole.getPrnSignatureSections()) {
                    delete(ps, getMethodExecutionContext());
                }
            } else {
                logger.info("Partner role of slave was not found at master: " + partnerRole.getId());
                // Both the role and its signature sections are pointed to the master.
                partnerRole.setPartner(masterPartner);
                for (PrnSignature ps : partnerRole.getPrnSignatureSections()) {
                    ps.setPartner(masterPartner);
                }
                newPartnerRoles.add(partnerRole);
                movedPartnerRoleList.add(partnerRole);
            }
        }
        masterPartner.getPartnerRoles().addAll(newPartnerRoles);
        slavePartner.getPartnerRoles().clear();

        // Sjm roles use a separate owner, set through setSjmPartner, and their duplicates are
        // deleted without touching signature sections.
        List<PartnerRole> newPartnerRolesSjm = new ArrayList<>(slavePartner.getPartnerRolesSjm().size());
        for (PartnerRole partnerRole : slavePartner.getPartnerRolesSjm()) {
            boolean found = false;
            for (PartnerRole item : masterPartner.getPartnerRolesSjm()) {
                if (item.isSameRole(partnerRole)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                delete(partnerRole, getMethodExecutionContext());
            } else {
                partnerRole.setSjmPartner(masterPartner);
                newPartnerRolesSjm.add(partnerRole);
            }
        }
        masterPartner.getPartnerRolesSjm().addAll(newPartnerRolesSjm);
        slavePartner.getPartnerRolesSjm().clear();

        save(masterPartner, getMethodExecutionContext());

        // Every master role is batch-saved, not only the new ones, and copies of the lists are
        // passed.
        List<PartnerRole> partnerRoles = new ArrayList<>(masterPartner.getPartnerRoles());
        saveBatch(partnerRoles, getMethodExecutionContext());
        List<PartnerRole> partnerRolesSjm = new ArrayList<>(masterPartner.getPartnerRolesSjm());
        saveBatch(partnerRolesSjm, getMethodExecutionContext());

        // Descriptions are recalculated for the master's new role set before the final flush.
        partnerRoleDescriptionManager.calculateDescription(masterPartner, false);

        getEntityManager().flush();
        return movedPartnerRoleList;
    }

    /**
     * Reassigns the slave's task notifications to the master through their client field, by the
     * same pattern as the cost moves.
     */
    private void moveTaskNotifications(Partner masterPartner, Partner slavePartner) {
        List<TaskNotification> movedTaskNotifications = new ArrayList<>();
        for (TaskNotification taskNotification : slavePartner.getTaskNotification()) {
            taskNotification.setClient(masterPartner);
            movedTaskNotifications.add(taskNotification);
        }
        if (CollectionUtils.isNotEmpty(movedTaskNotifications)) {
            masterPartner.getTaskNotification().addAll(movedTaskNotifications);
            slavePartner.getTaskNotification().clear();

            save(masterPartner, getMethodExecutionContext());
            saveBatch(movedTaskNotifications, getMethodExecutionContext());
        }
    }

    /**
     * Returns the merge records whose master is the given cluid; runJPQLQuery binds the positional
     * parameter.
     */
    private List<MergedPartner> getMergeHitory(String cluid) {
        String jpql = " select mergedPartner from MergedPartner mergedPartner where mergedPartner.masterCluid = ?";
        List<MergedPartner> mergedPartners = runJPQLQuery(jpql, MergedPartner.class, cluid);
        return mergedPartners;
    }

    /**
     * Returns every signature section whose partner is the given slave.
     */
    private List<PrnSignature> getPrnSignatures(Partner slavePartner) {
        String jpql = " select prnSignature from PrnSignature prnSignature where prnSignature.partner = ?";
        List<PrnSignature> prnSignatures = runJPQLQuery(jpql, PrnSignature.class, slavePartner);
        return prnSignatures;
    }

    @Override
    public int doClientRatingMerge(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doClientRatingMerge";

        logger.info(taskName + " started");

        int processedRecordCount = callStoredProcedure(PARTNER_PACKAGE_NAME, CLIENT_RATING_MERGE_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");

        return processedRecordCount;
    }

    /**
     * Calls packageName.procedureName on the JDBC connection behind the current Hibernate session
     * with four parameters: job id, sequence stepper, failure limit, and an integer out parameter
     * holding the processed count. That count is also written to the batch execution log. Errors
     * are recorded in the log and rethrown as CSOperationException.
     */
    private int callStoredProcedure(final String packageName, final String procedureName, final int abortAfterFailureCount) {
        // Integer.parseInt throws NumberFormatException if the shared constant is not a number,
        // and it does so before any database work.
        final int sequenceStepper = Integer.parseInt(StarbankBatchManagerBean.SEQUENCE_STEPPER);
        // The anonymous Work class can only read effectively final locals, so the count is carried
        // out through a mutable holder.
        final ObjectWrapper<Integer> processedRecordCount = new ObjectWrapper<>(0);
        EntityManager em = getEntityManager();
        Session session = em.unwrap(Session.class);
        session.doWork(new Work() {

            @Override
            public void execute(Connection connection) throws SQLException {
                int prc = 0;
                String procToCall = packageName + "." + procedureName;
                CallableStatement stmt = null;
                DbLogProcessor dbLogProcessor = null;
                try {
                    // DbLogProcessor wraps the call with beforeCall here and afterCall in finally,
                    // so afterCall runs whatever the outcome once the processor exists.
                    dbLogProcessor = new DbLogProcessor(connection, session, logger, batchItemsProcessingLogManager);
                    dbLogProcessor.beforeCall();
                    stmt = connection.prepareCall("{ call " + procToCall + "(?, ?, ?, ?) }");

                    // The batch log id comes from the logging MDC, and zero is passed when there
                    // is none. A non-numeric id makes new BigDecimal throw, and the catch below
                    // turns that into a failed run.
                    String jobId = MDC.get("batchExecutionLogID");
                    if (jobId != null) {
                        stmt.setBigDecimal(1, new BigDecimal(jobId));
                    } else {
                        stmt.setBigDecimal(1, BigDecimal.ZERO);
                    }
                    stmt.setInt(2, sequenceStepper);
                    stmt.setInt(3, abortAfterFailureCount);
                    stmt.registerOutParameter(4, java.sql.Types.INTEGER);
                    stmt.execute();

                    // prc stays 0 in the catch unless the failure happens after this point, for
                    // instance while updating the log.
                    prc = stmt.getInt(4);
                    processedRecordCount.setObject(prc);

                    CSBatchExecutionLog batchExecutionLog = batchExecutionLogManager.findBatchExecutionLog();
                    batchExecutionLog.setItemCount(BigDecimal.valueOf(prc));
                    batchExecutionLogManager.updateBatchExecutionLog(batchExecutionLog);
                } catch (Exception exc) {
                    // The failure-limit code is checked on the thrown exception or its cause.
                    if (exc instanceof SQLException || exc.getCause() instanceof SQLException) {

                        // trap exception from PL/SQL
                        SQLException cause = exc instanceof SQLException ? (SQLException) exc : (SQLException) exc.getCause();

                        // The failure-limit code gets its own messages in both the execution log
                        // and the item log, naming the limit. Other SQL errors fall through to the
                        // generic message below.
                        if (cause.getErrorCode() == TOO_MANY_ERRORS_ERR_CODE) {
                            batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Max failure limit (" + abortAfterFailureCount + ") reached. " + procToCall + " procedure failed.", cause, prc);

                            batchItemsProcessingLogManager.makeLogEntry(null, CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Max failure limit (" + abortAfterFailureCount + ") reached. " + procToCall + " procedure failed.");
                            throw new CSOperationException(cause);
                        }

                    }
                    batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Stored procedure " + procToCall + " failed.", exc, prc);
                    // Every failure ends as CSOperationException after the execution log was given
                    // the critical exit code.
                    throw new CSOperationException(exc);
                } finally {
                    if (dbLogProcessor != null) {
                        dbLogProcessor.afterCall();
                    }
                    // Only the statement is closed here; the connection belongs to the session
                    // that lent it to doWork.
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        });

        // The catch always throws, so any value returned here is the count the procedure reported.
        return processedRecordCount.getObject();
    }

    /**
     * Checks whether the stage record newly marks the partner as deceased.
     */
    private boolean isPartnerDeceasedRecently(CrmNotificationsStage stageRecord, ClientAlert existingRecord){
        // Example: a stage of category 1 with no matching alert, or with an alert of category 2,
        // gives true. A stage of category 1 against an alert already in category 1, or a stage of
        // any other category, gives false.
        return "1".equals(stageRecord.getCategory()) && (existingRecord == null || !"1".equals(existingRecord.getCategory()));
    }

    /**
     * Mutable single-value holder that passes a result out of the anonymous Work in
     * callStoredProcedure.
     */
    private class ObjectWrapper<T> {
        private T object;

        public ObjectWrapper(T object){
            setObject(object);
        }

        public T getObject() {
            return object;
        }

        public void setObject(T object) {
            this.object = object;
        }
    }
}
