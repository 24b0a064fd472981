/*
 * Batch operations for daughter-company data, run under bean-managed transactions. mergePartners
 * branches on a staged client's processing flags. A new client is loaded from CRM in its own user
 * transaction, or created as a bare Person or Organization when that fails. The partner is then
 * stamped with the stage's cluid, client code and name and saved. A modified client updates the
 * existing partner found by cluid, and any other client only gets the daughter-company flag. The
 * loan and asset tasks each call a stored procedure in one fixed database package with a
 * caller-supplied failure threshold.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.daughtercompanies.DCClientStage;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.CollateralBaseService;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.DaughterCompaniesBatchManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class DaughterCompaniesBatchManagerBean extends CSBatchManagerBean implements CollateralBaseService, DaughterCompaniesBatchManager {

    private static final Logger logger = LoggerFactory.getLogger(DaughterCompaniesBatchManagerBean.class);

    private static final String DC_PACKAGE_NAME = "cms_daughter_comp";
    private static final String DC_LOANS_MERGE_SP_NAME = "merge_dc_loans";
    public static final int TOO_MANY_ERRORS_ERR_CODE = 20132;

    @EJB
    private PartnerManager partnerManager;
    @Resource
    private UserTransaction userTransaction;

    /**
     * Ends the current user transaction: it rolls back when the transaction is marked
     * rollback-only and commits otherwise. A rollback failure is only logged, but a commit failure
     * is thrown to the caller.
     */
    private void handleTransaction() throws Exception {
        if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
            try {
                userTransaction.rollback();
            } catch (Exception re) {
                logger.error("rollback failed..", re);
            }
        } else {
            userTransaction.commit();
        }
    }

    /**
     * Loads the client from CRM or creates a simplified partner and saves it.
     * Returns null if the partner cannot be created.
     */
    private Partner createPartner(DCClientStage clientStage) {

        // Without a cluid the partner can neither be looked up in CRM nor stamped, so the stage is
        // rejected and null is returned.
        if (clientStage == null || clientStage.getCluid() == null) {
            logger.error("Client does not contain enough data to do anything with it!");
            return null;
        }
        Partner partner = null;
        try {
            // Any exception from the lookup, including one thrown while ending its transaction,
            // leaves partner null and falls through to the simplified creation.
            partner = loadClientWithoutExceptionInNewTransaction(clientStage.getCluid(), MethodExecutionContextTreadLocal.get());
        } catch (Exception e) {/* handled in the next step */
        }
        if (partner == null) {
            logger.debug("Client with {} cluid not found in CRM - creating a simplified partner", clientStage.getCluid());
            partner = createSimplifiedPartner(clientStage);
            if (partner == null) {
                logger.error("Client with {} cluid and {} type cannot be created even with simplified method!", clientStage.getCluid(), clientStage.getClientType());
                return null;
            }
        }
        // These fields are set the same way for a partner loaded from CRM and for a simplified
        // one, so both end up in state CREATED with the stage's cluid, code and name.
        partner.setState("CREATED");
        partner.setCluid(clientStage.getCluid());
        partner.setDcClient(Boolean.TRUE);
        partner.setIdentifier(clientStage.getClientCode());
        partner.setUnifiedName(clientStage.getSubName());

        save(partner, getMethodExecutionContext());
        return partner;
    }

    /**
     * Opens a transaction of its own around the CRM lookup. An exception marks it rollback-only
     * and returns null, and the finally block always ends the transaction through
     * handleTransaction, including on that early return.
     */
    private Partner loadClientWithoutExceptionInNewTransaction(String cluid, MethodExecutionContext ctx) throws Exception {
        Partner partner = null;
        try {
            userTransaction.begin();
            partner = partnerManager.loadClientWithoutException(cluid, MethodExecutionContextTreadLocal.get());
        } catch (Exception exception) {
            userTransaction.setRollbackOnly();
            return partner;
        } finally {
            handleTransaction();
        }
        return partner;
    }

    /**
     * Only the two client type texts PERSON and ORGANIZATION are recognised; each yields a new
     * entity with just base fields. Any other type gives null, which createPartner logs and
     * reports as a failure.
     */
    private Partner createSimplifiedPartner(DCClientStage clientStage) {
        if (clientStage == null) {
            return null;
        }
        if (DCClientStage.ClientTypes.PERSON.getText().equals(clientStage.getClientType())) {
            Person person = new Person();
            EntityUtil.setBaseFields(person);
            return person;
        }
        if (DCClientStage.ClientTypes.ORGANIZATION.getText().equals(clientStage.getClientType())) {
            Organization organization = new Organization();
            EntityUtil.setBaseFields(organization);
            return organization;
        }
        return null;
    }

    /**
     * NEW_CLIENT is checked before MOD_CLIENT, so a stage carrying both is treated as new. When
     * creation fails the method returns before the stage is flagged PROCESSED or saved, so its
     * flags stay unchanged.
     */
    public void mergePartners(DCClientStage clientStage) {
        Partner partner = null;
        if (hasProcessingFlag("NEW_CLIENT", clientStage)) {
            partner = createPartner(clientStage);
            if (partner == null) {
                return;
            }
            addProcessingFlag("PROCESSED", clientStage);
            save(clientStage, getMethodExecutionContext());
        } else if (hasProcessingFlag("MOD_CLIENT", clientStage)) {
            // In this branch and the one below, the partner is expected to already exist under the
            // stage's cluid. The partner description is recalculated only in this branch.
            partner = partnerManager.getPartner(clientStage.getCluid());
            partner.setDcClient(Boolean.TRUE);
            partner.setIdentifier(clientStage.getClientCode());
            partner.setUnifiedName(clientStage.getSubName());
            partnerManager.calculatePartnerDescription(partner);
            save(partner, getMethodExecutionContext());
            addProcessingFlag("PROCESSED", clientStage);
            save(clientStage, getMethodExecutionContext());
        } else {
            // For a stage with neither flag, only the partner's daughter-company flag is saved;
            // the stage itself is neither flagged nor saved.
            partner = partnerManager.getPartner(clientStage.getCluid());
            partner.setDcClient(Boolean.TRUE);
            save(partner, getMethodExecutionContext());
        }
    }

    /**
     * Every procedure called through this helper runs inside the DC_PACKAGE_NAME package.
     */
    private void callStoredProcedure(String procedureName, int abortAfterFailureCount) {
        callStoredProcedureInPackage(DC_PACKAGE_NAME, procedureName, abortAfterFailureCount);
    }

    public CSBatchExecutionLogManager.BatchJobExitCode doMergeDCLoansTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {

        final String taskName = "doLoansProcessTask";

        logger.info(taskName + " started");
        // The task reports SUCCESS once the procedure call returns.
        callStoredProcedure(DC_LOANS_MERGE_SP_NAME, abortAfterFailureCount);
        logger.info(taskName + " finished");

        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    /**
     * The caller chooses which procedure in the daughter-company package merges assets; it is
     * called with the same threshold handling as the loan merge.
     */
    public CSBatchExecutionLogManager.BatchJobExitCode doMergeDCAssetsTask(MethodExecutionContext executionContext, int abortAfterFailureCount, String procedureToCall) {

        final String taskName = "doMergeDCAssetsTask with procedure " + procedureToCall;

        logger.info(taskName + " started");
        callStoredProcedure(procedureToCall, abortAfterFailureCount);
        logger.info(taskName + " finished");

        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }
}
