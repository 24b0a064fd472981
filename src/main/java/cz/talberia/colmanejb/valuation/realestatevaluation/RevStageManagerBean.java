/*
 * Stores and looks up RevStage records on top of AbstractManager's JPQL and save support. A stage
 * is created IN_PROGRESS with a start time, and finishing sets FINISHED with a finish time.
 * Lookups return null without querying when a required key is missing. The InNewTransaction
 * variants are REQUIRES_NEW wrappers: the container suspends the caller's transaction, so their
 * write commits on its own even if the caller later rolls back.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import cz.talberia.colman.model.valuation.realestatevaluation.RevStage;
import cz.talberia.colmanapi.valuation.realestatevaluation.RevStageManager;
import cz.talberia.colmanapi.valuation.realestatevaluation.RevStageStatuses;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.StringUtils;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class RevStageManagerBean extends AbstractManager implements RevStageManager {

    @Override
    public RevStage getInProgress(String assetId) {
        // A null or empty asset ID yields null without querying.
        if (StringUtils.isEmpty(assetId)) {
            return null;
        }

        // The entity name comes from the class's simple name, with positional parameters for asset
        // and the IN_PROGRESS status text.
        String jpqlQuery = "SELECT revStage from " + RevStage.class.getSimpleName() + " revStage WHERE assetId = ? AND status = ?";
        return runJPQLQueryWithSingleResult(jpqlQuery, RevStage.class, new Object[]{assetId, RevStageStatuses.IN_PROGRESS.getText()});
    }

    @Override
    public RevStage get(String assetId, Long evaluationId, String evaluationState, Long trnuid) {
        // Every one of the four keys is required; any missing one yields null instead of a partial
        // match.
        if (StringUtils.isEmpty(assetId) || evaluationId == null || StringUtils.isEmpty(evaluationState) || trnuid == null) {
            return null;
        }

        String jpqlQuery = "SELECT revStage from " + RevStage.class.getSimpleName() 
                            + " revStage WHERE assetId = ? AND evaluationId = ? AND evaluationState = ? AND trnuid = ?";
        return runJPQLQueryWithSingleResult(jpqlQuery, RevStage.class, new Object[]{assetId, evaluationId, evaluationState, trnuid});
    }

    public RevStage createRevStage(String assetId, Long evaluationId, String evaluationState, Long trnuid, String reqId, MethodExecutionContext executionContext) {
        RevStage revStage = new RevStage();
        // Fills the audited base fields through EntityUtil before the stage-specific fields are
        // set.
        EntityUtil.setBaseFields((AuditedEntity) revStage);

        revStage.setAssetId(assetId);
        revStage.setEvaluationId(evaluationId);
        revStage.setEvaluationState(evaluationState);
        revStage.setTrnuid(trnuid);
        revStage.setReqId(reqId);
        revStage.setStatus(RevStageStatuses.IN_PROGRESS.getText());
        revStage.setStarted(new Date());
        // Returns the instance produced by save, which callers should keep instead of the local
        // object.
        return save(revStage, executionContext);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public RevStage createRevStageInNewTransaction(String assetId, Long evaluationId, String evaluationState, Long trnuid, String reqId, MethodExecutionContext executionContext) {
        return createRevStage(assetId, evaluationId, evaluationState, trnuid, reqId, executionContext);
    }

    @Override
    public void finish(RevStage revStage, MethodExecutionContext executionContext) {
        // Changes the passed entity in place before saving; save's returned instance is discarded.
        revStage.setStatus(RevStageStatuses.FINISHED.getText());
        revStage.setFinished(new Date());
        save(revStage, executionContext);
    }

    /**
     * Applies REQUIRES_NEW when called through the container, so the finish state commits apart
     * from the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void finishInNewTransaction(RevStage revStage, MethodExecutionContext executionContext) {
        finish(revStage, executionContext);
    }

}
