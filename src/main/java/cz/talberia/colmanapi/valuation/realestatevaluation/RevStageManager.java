/*
 * Local EJB contract for RevStage records identified by asset id, evaluation id, evaluation state
 * and trnuid. It looks up the one in progress for an asset, looks one up by all four values,
 * creates one with a request id, and finishes one. Creating and finishing each come in a plain
 * form and an InNewTransaction form.
 */
package cz.talberia.colmanapi.valuation.realestatevaluation;

import cz.talberia.colman.model.valuation.realestatevaluation.RevStage;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code RevStageManagerBean}.
 */
@Local
public interface RevStageManager {

    RevStage getInProgress(String assetId);

    RevStage get(String assetId, Long evaluationId, String evaluationState, Long trnuid);

    RevStage createRevStage(String assetId, Long evaluationId, String evaluationState, Long trnuid, String reqId, MethodExecutionContext executionContext);

    RevStage createRevStageInNewTransaction(String assetId, Long evaluationId, String evaluationState, Long trnuid, String reqId, MethodExecutionContext executionContext);

    void finish(RevStage revStage, MethodExecutionContext executionContext);

    void finishInNewTransaction(RevStage revStage, MethodExecutionContext executionContext);
}
