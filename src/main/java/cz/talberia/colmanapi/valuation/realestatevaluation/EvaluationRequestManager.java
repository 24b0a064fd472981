/*
 * Local EJB contract for evaluation requests on functional units. It moves a request through its
 * states: waiting for evaluation, received, ready, waiting for supervision, skip, remove and
 * cancel. It links and unlinks real-estate evaluations, finds items that do not match between two
 * functional units and resolves each such conflict, and accepts or cancels a merge. Most mutating
 * methods take a MethodExecutionContext. The skip and remove transitions and the two FU-building
 * methods declare checked exceptions that callers must handle.
 */
package cz.talberia.colmanapi.valuation.realestatevaluation;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.NotMachingItem;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.BaseException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code EvaluationRequestManagerBean}.
 */
@Local
public interface EvaluationRequestManager {

    void unlinkREValuation(Evaluation evaluation, Boolean withREV, MethodExecutionContext ctx);

    RealEstateEvaluation findEager(RealEstateEvaluation ree);

    void updateEvaluationRequest(EvaluationRequest evaluationRequest, String state, String assetid, String evaluationid, MethodExecutionContext context);

    boolean pushEvaluationStateEvaluationReady(EvaluationRequest evaluationRequest, MethodExecutionContext context, Long inboundCallsLogId, FunctionalUnit functionalUnit);

    /**
     * Overload that adds fromRegColl. Both forms return a boolean and take an inbound calls log id
     * and the functional unit.
     */
    boolean pushEvaluationStateEvaluationReady(EvaluationRequest evaluationRequest, boolean fromRegColl, MethodExecutionContext context, Long inboundCallsLogId, FunctionalUnit functionalUnit);

    boolean pushEvaluationStateWaitingForEvaluation(EvaluationRequest evaluationRequest, MethodExecutionContext context);

    void pushEvaluationStateWaitingForSupervision(EvaluationRequest evaluationReques, MethodExecutionContext context);

    /**
     * Skip and remove identify the request by asset id and evaluation id, not by an
     * EvaluationRequest, and they are the only transitions that declare BaseException.
     */
    void pushEvaluationStateSkip(String assetId, Long evaluationId, MethodExecutionContext context) throws BaseException;

    void pushEvaluationStateRemove(String assetId, Long evaluationId, MethodExecutionContext context) throws BaseException;

    void pushEvaluationStateCancel(EvaluationRequest evaluationRequest, MethodExecutionContext context);

    /**
     * Here the evaluation id is a BigDecimal, while other methods use Long or String, so callers
     * must convert it.
     */
    List<RealEstateEvaluation> getRealEstateEvaluation(String assetId, BigDecimal evaluationId, String evaluationType, boolean isLiquidation);

    void pushEvaluationStateEvaluationRecived(EvaluationRequest evaluationRequest, boolean fromRegColl, MethodExecutionContext context);

    List<NotMachingItem> getConflictedAssetItems(EvaluationRequest evaluationRequest);

    /**
     * Compares two functional units directly, where the other overload starts from a request.
     */
    List<NotMachingItem> getConflictedAssetItems(FunctionalUnit colman, FunctionalUnit rev);

    void resolveConflict(NotMachingItem item);

    void resolveConflictColmanNotPresent(NotMachingItem item, MethodExecutionContext context);

    void resolveConflictRevLinked(NotMachingItem item, MethodExecutionContext context);

    void resolveConflictRevNotLinked(NotMachingItem item, MethodExecutionContext context);

    void resolveConflictNonreg(NotMachingItem item, MethodExecutionContext context);

    boolean matchingFunctionalUnits(EvaluationRequest evaluationRequest, Boolean fromRegColl);

    Set<String> getTechnikalKeys(FunctionalUnit functionalUnit);

    /**
     * Returns the keys as sets in a map with Long keys, where getTechnikalKeys returns one set.
     */
    Map<Long, Set<String>> getTechnikalKeysPerPC(FunctionalUnit functionalUnit);

    void cleanEvaluationRequest(EvaluationRequest evaluationRequest, MethodExecutionContext context);

    FunctionalUnit findFunctionalUnitWithAssetId(String assetId);

    /**
     * The create flag is a boxed Boolean, unlike the primitive flags elsewhere in this contract.
     */
    EvaluationRequest findOrCreateEvaluation(FunctionalUnit functionalUnit, MethodExecutionContext context, Boolean create);

    EvaluationRequest findEvaluationRequest(Long id);

    FunctionalUnit getFunctionUnitByAssetId(String assetId);

    EvaluationRequest getRequestById(Long requestId);

    FunctionalUnit findEager(Long id);

    void acceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items);

    void autoAcceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items);

    /**
     * The four-argument accept and auto-accept overloads add a context and a withWarning flag to
     * the request and item list.
     */
    void autoAcceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items, MethodExecutionContext executionContext, Boolean withWarning);

    void acceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items, MethodExecutionContext executionContext, Boolean withWarning);

    void acceptValuationCancel();

    void acceptValuationSupervision(EvaluationRequest request);

    boolean hasEvaluationRequestOnItsFU(Long realEstateEvaluationId);

    void linkREValuation(Evaluation evaluation);

    /**
     * Links by string evaluation and asset ids plus an inbound calls log id; the other overload
     * takes the Evaluation itself.
     */
    void linkREValuation(String evaluationId, String assetId, Long inboundCallsLogId);

    /**
     * Both FU-building methods declare a plain Exception, so callers must catch or rethrow
     * Exception.
     */
    void buildFUWithoutItemsSynchronizaion(EvaluationRequest evaluationRequest, MethodExecutionContext context) throws Exception;

    void buildFUWithItemsSynchronizaion(EvaluationRequest evaluationRequest, MethodExecutionContext context) throws Exception;

    boolean isLinkRevValuationAvailable(FunctionalUnit functionalUnit);
}
