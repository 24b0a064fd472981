package cz.talberia.colmanejb.valuation.evaluationRequest;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.evaluationRequest.EvaluationRequestState;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.NonContractualExpert;
import cz.talberia.colman.model.valuation.NotMachingItem;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.SpzResult;
import cz.talberia.colman.model.valuation.realestatevaluation.Supervision;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.GetEvaluationResultResponse;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.CadastreUtils;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanapi.util.SystemPropertyUtils;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.util.NotMatchingFunctionalUnitsException;
import cz.talberia.colmanejb.valuation.ValuationComparator;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EvaluationRequestManager implementation.
 * Manages processing of evaluation.
 */
@Stateless
public class EvaluationRequestManagerBean extends AbstractManager implements EvaluationRequestManager {

    /**
     * Keys of the attribute map passed to notifications 1539 and 1540 in
     * doPriceDifferenceBetweenFutureAndCurrentValue: the rounded future-value drop percentage and
     * the rounded difference between the old future price and the new base value.
     */
    public static final String PARAM_FUTURE_VALUE_DROP = "futureValueDrop";
    public static final String PARAM_DIFFERENCE_KEY = "differenceOfFutureValueAndNewBaseValue";
    /**
     * Keys under which doPriceDifferenceBetweenFutureAndCurrentValue puts the new evaluation and
     * the previous valuation it was compared with into the same notification attribute map.
     */
    public static final String PARAM_EVALUATION_KEY = "evaluation";
    public static final String PARAM_PREV_EVALUATION_KEY = "previousEvaluation";

    @EJB
    private CollateralAssetItemManager collateralAssetItemManager;

    @EJB
    private FunctionalUnitManager functionalUnitManager;

    @EJB
    private ValuationManager valuationManager;

    @EJB
    private CodeTableMapManager codeTableMapManager;

    @EJB
    private CSNotificationManager notificationManager;

    @EJB
    private RealEstatePledgerManager realEstatePledgerManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;

    @EJB
    private PropertyCertificateManager propertyCertificateManager;

    @EJB
    private DescriptionManager descriptionManager;

    /**
     * Not injected but created in init; every getEvaluationResult, linkREValuation and
     * unlinkREValuation call of this bean goes through this single instance.
     */
    private REEvaluationSteeringServiceWrapper reEvaluationSteeringServiceWrapper;

    /**
     * The logger is keyed on the EvaluationRequestManager interface, so messages from this bean
     * appear under the interface's name.
     */
    private final Logger logger = LoggerFactory.getLogger(EvaluationRequestManager.class);

    /**
     * init bean
     */
    @PostConstruct
    public void init() {
        // Runs once per bean instance after the @EJB fields are injected, before any business
        // method can use the wrapper.
        reEvaluationSteeringServiceWrapper = new REEvaluationSteeringServiceWrapper();
    }

    /**
     * Unlink RE Valuation from REV
     *
     * @param evaluation
     * @param withREV
     */
    @Override
    public void unlinkREValuation(Evaluation evaluation, Boolean withREV, MethodExecutionContext ctx) {
        // The state becomes the INACTIVE constant for every evaluation type; only the recorded
        // transition label differs, Active-to-Inactive for a RealEstateEvaluation and
        // Active-to-TERMINATE1 for any other type.
        evaluation.setState(RealEstateEvaluation.State.INACTIVE.toString());
        if (evaluation instanceof RealEstateEvaluation) {
            evaluation.setLastTransition("Active-to-Inactive");
        } else {
            evaluation.setLastTransition("Active-to-TERMINATE1");
        }
        // The evaluator change and the save happen before the asset refresh and the history entry,
        // so both of those receive the already inactivated evaluation.
        valuationManager.modifyEvaluator(evaluation, false);
        save(evaluation, ctx);

        valuationManager.refreshAssetOnEvaluationRemove(evaluation, ctx);
        valuationManager.createEvaluationHistory(evaluation, "cscollateral/EvaluationHistory/removedEvaluation");
        // unlink
        if (withREV && evaluation instanceof RealEstateEvaluation && ((RealEstateEvaluation) evaluation).getEvaluationId() != null) {
            // Reached only when withREV is true, the evaluation is a RealEstateEvaluation and it
            // carries an external evaluationId; withREV is unboxed, so callers must not pass null.
            // The asset id sent is that of the functional unit resolved from the evaluation's id.
            FunctionalUnit fu = valuationManager.getREValuationFU(evaluation.getId());
            reEvaluationSteeringServiceWrapper.unlinkREValuation(fu.getAssetId(), Lists.newArrayList(evaluation));
        }
    }

    /**
     * find ree and straight fetch and return asset
     */
    @Override
    public RealEstateEvaluation findEager(RealEstateEvaluation ree) {
        // A single query fetches the evaluation together with its collateral asset and that
        // asset's actual valuation; only the id of the argument is used, so a detached or partly
        // loaded instance is enough.
        return runJPQLQueryWithSingleResult("select ree from RealEstateEvaluation ree left join fetch ree.collateralAsset a left join fetch a.actualValuation where ree.id = ?", RealEstateEvaluation.class, ree.getId());
    }

    /**
     * Update evaluationRequest state, asset id and evaluation id
     */
    @Override
    public void updateEvaluationRequest(EvaluationRequest evaluationRequest, String state, String assetid, String evaluationid, MethodExecutionContext context) {
        // A null request is ignored without any effect.
        if (null != evaluationRequest) {

            EvaluationRequestState requestState = null;
            if (null != state) {
                // valueOf throws IllegalArgumentException for a string that is not an
                // EvaluationRequestState constant; a null state leaves requestState null, which
                // clears the stored state below.
                requestState = EvaluationRequestState.valueOf(state);
            }

            FunctionalUnit tempFunctionalUnit = null; //finction unit with PC

            // For VFE or VFS the incoming state is also kept as evaluationOldState, which
            // doPriceDifferenceBetweenCurrentandNewAppraisal later tests for VFS, and the
            // temporary unit is detached from the request.
            if (EvaluationRequestState.VFE.toString().equals(state) || EvaluationRequestState.VFS.toString().equals(state)) {
                evaluationRequest.setEvaluationOldState(state);

                if (evaluationRequest.getTempFunctionalUnit() != null) {
                    // Only the id of the temporary unit is kept in a fresh object; the link on the
                    // request is cleared before the request is saved, and the unit is loaded again
                    // afterwards for deletion.
                    tempFunctionalUnit = new FunctionalUnit();
                    tempFunctionalUnit.setId(evaluationRequest.getTempFunctionalUnit().getId());
                    evaluationRequest.setTempFunctionalUnit(null);
                }
            }

            evaluationRequest.setEvaluationState(requestState != null ? requestState.toString() : null);
            evaluationRequest.setAssetId(assetid);
            evaluationRequest.setEvaluationId(evaluationid);
            save(evaluationRequest, context);

            if (tempFunctionalUnit != null) {

                // The unit is re-read after the request save, with its property certificates
                // fetch-joined, and that loaded instance is what the asset manager deletes.
                tempFunctionalUnit = runJPQLQueryWithSingleResult("select fu from FunctionalUnit fu left join fetch fu.propertyCertificates where fu.id = ?", tempFunctionalUnit.getId());

                collateralAssetManager.delete(tempFunctionalUnit, context);
            }
        }
    }


    /**
     * Push this state to reqseval process from srev
     *
     * @param evaluationRequest
     * @param context
     */
    @Override
    public boolean pushEvaluationStateEvaluationReady(EvaluationRequest evaluationRequest, MethodExecutionContext context, Long inboundCallsLogId, FunctionalUnit functionalUnit) {
        // Delegates with fromRegColl set to false, so the synchronisation path in
        // processRevValuationResult stays open.
        return pushEvaluationStateEvaluationReady(evaluationRequest, false, context, inboundCallsLogId, functionalUnit);
    }

    /**
     * Processes the evaluation result once it is ready; fromRegColl marks calls coming from the reg coll flow.
     */
    @Override
    public boolean pushEvaluationStateEvaluationReady(EvaluationRequest evaluationRequest, boolean fromRegColl, MethodExecutionContext context, Long inboundCallsLogId, FunctionalUnit functionalUnit) {
        // A null request counts as handled and returns true.
        if (null == evaluationRequest) {
            return true;
        }
        // Update data from REV - get and store so we will not call service again
        EvaluationRequest evaluationRequestREV = updateEvaluationRequestObjects(evaluationRequest, context, inboundCallsLogId);
        if (null != evaluationRequestREV) {
            evaluationRequest = evaluationRequestREV;
            // Only an explicit FALSE ready flag returns false to ask the caller to wait; a null
            // flag is treated like ready and processing continues.
            if (Boolean.FALSE.equals(evaluationRequest.getReady())) {
                return false; // wait for evaluation
            } else {
                // Check if the currency of the result evaluation is the same as the currency set on FUnit.
                if (evaluationRequest.getSupervision() != null) {
                    // The supervision currency is checked when a supervision exists, and the
                    // SpzResult currency is not looked at then. A missing currency or one that
                    // differs from the unit's currency returns false without touching the state;
                    // for example a supervision in EUR on a unit in CZK stops here. functionalUnit
                    // must be non-null whenever either part is present.
                    if (evaluationRequest.getSupervision().getEvaluationCurrency() == null || !evaluationRequest.getSupervision().getEvaluationCurrency().equals(functionalUnit.getCurrency())) {
                        return false;
                    }
                } else if (evaluationRequest.getSpzResult() != null) {
                    if (evaluationRequest.getSpzResult().getEvaluationCurrency() == null || !evaluationRequest.getSpzResult().getEvaluationCurrency().equals(functionalUnit.getCurrency())) {
                        return false;
                    }
                }

                // EVR is stored before processing; processRevValuationResult may later replace it
                // with WMP or delete the request altogether.
                evaluationRequest.setEvaluationState(EvaluationRequestState.EVR.toString());
                save(evaluationRequest, context);

                processRevValuationResult(evaluationRequest, fromRegColl, context);

                return true;
            }
        }

        return true;
    }

    /**
     * Always returns true without touching the request.
     */
    @Override
    public boolean pushEvaluationStateWaitingForEvaluation(EvaluationRequest evaluationRequest, MethodExecutionContext context) {
        return true;
    }

    /**
     * Main method of flow from EXR
     *
     * @param evaluationRequest
     * @param context
     */
    private void processRevValuationResult(EvaluationRequest evaluationRequest, boolean fromRegColl, MethodExecutionContext context) {
        // Set once one of the synchronisation builders has run, which then skips the auto-accept
        // step below.
        boolean isAlreadyProcessed = false;

        // The synchronisation path needs all of these: new-format data from REV, a temporary unit
        // that has asset items, a call not coming from reg coll, no activated collateral on the
        // asset, no agreement document on any collateral of the unit, and a request that is not an
        // actualisation.
        if (Boolean.TRUE.equals(evaluationRequest.getNewFormatFromREV()) && (evaluationRequest.getTempFunctionalUnit() != null)
                && CollectionUtils.isNotEmpty(evaluationRequest.getTempFunctionalUnit().getAssetItems())
                && !fromRegColl && onlyNonActiveCollsOnAsset(evaluationRequest) && !checkAgreement(evaluationRequest.getFunctionalUnit()) &&
                !isActualisation(evaluationRequest)) {
            // A unit with no asset items is filled from the temporary unit by the without-items
            // builder; a unit with items goes to the with-items builder, and so does a request
            // whose functional unit is null.
            if (evaluationRequest.getFunctionalUnit() != null && CollectionUtils.isEmpty(evaluationRequest.getFunctionalUnit().getAssetItems())) {
                try {
                    buildFUWithoutItemsSynchronizaion(evaluationRequest, context);
                } catch(BaseException e){
                	// A BaseException from the synchronisation propagates as
                	// NotMatchingFunctionalUnitsException. Any other exception is logged and
                	// propagated as well.
                	throw new NotMatchingFunctionalUnitsException(e.getMessage());
                } catch (Exception e) {
                    // Failures other than BaseException are logged here, then rethrown unchanged
                    // when unchecked or wrapped in a BaseException when checked.
                    logger.error(e.getMessage(), e);
                    throw rethrowSyncFailure(e);
                }
                isAlreadyProcessed = true;
            } else {
                try {
                    buildFUWithItemsSynchronizaion(evaluationRequest, context);
                } catch(BaseException e){
                	throw new NotMatchingFunctionalUnitsException(e.getMessage());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    throw rethrowSyncFailure(e);
                }
                isAlreadyProcessed = true;
            }
        }

        // Auto-accept runs only for ready requests that were not synchronised above and either
        // carry an SpzResult whose evaluationSubmission is not "1" or come in the new format from
        // REV.
        if (!isAlreadyProcessed && (Boolean.TRUE.equals(evaluationRequest.getReady())) && ((evaluationRequest.getSpzResult() != null && !"1".equals(evaluationRequest.getSpzResult().getEvaluationSubmission())) || Boolean.TRUE.equals(evaluationRequest.getNewFormatFromREV()))) {
            // An actualisation goes to auto-accept only when the unit has no REV valuation that is
            // Active with an evaluationId; a non-actualisation always goes. The valuations check
            // is evaluated only for actualisations.
            if (!isActualisation(evaluationRequest) || hasNoValidValuationFromREV(evaluationRequest.getFunctionalUnit()))
                pushEvaluationStateEvaluationRecived(evaluationRequest, fromRegColl, context);
        }

        // A request marked WMP stops here, so no evaluation is created and both the request and
        // its temporary unit are kept for manual handling.
        if (EvaluationRequestState.WMP.toString().equals(evaluationRequest.getEvaluationState())) {
            return;
        }

        // For ready requests the SpzResult and Supervision data is turned into evaluations on the
        // unit before the temporary unit is removed.
        if ((Boolean.TRUE.equals(evaluationRequest.getReady()))) {
            requestToEvaluation(evaluationRequest, context);
        }

        // remove temp FU
        FunctionalUnit tempFunctionalUnit = evaluationRequest.getTempFunctionalUnit();
        // Teardown order of the temporary unit: relationships from its real-estate items are
        // detached and deleted, its request links cleared and flushed, its items removed and
        // flushed, its certificates deleted one by one, and only then the unit itself.
        if (tempFunctionalUnit != null) {
            for (RealEstateAssetItem item : FluentIterable.from(tempFunctionalUnit.getAssetItems()).filter(RealEstateAssetItem.class)) {

                // Both relationship ends are nulled before the delete, which goes through the crud
                // manager with the thread-local context rather than the context passed to this
                // method.
                List<RealEstateRelationshipREAI> reaiList = runJPQLQuery("select reai from RealEstateRelationshipREAI reai where reai.realEstateFrom = ? ", RealEstateRelationshipREAI.class, item);
                for (RealEstateRelationshipREAI relationship : reaiList) {
                    relationship.setRealEstateTo(null);
                    relationship.setRealEstateFrom(null);
                    getCrudManager().delete(relationship, MethodExecutionContextTreadLocal.get());
                }

                item.getRealEstateRelFrom().clear();
            }

            tempFunctionalUnit.setActualEvaluationRequest(null);
            tempFunctionalUnit.setEvaluationRequest(null);

            getEntityManager().flush();

            functionalUnitManager.removeRealEstateItems(tempFunctionalUnit);

            getEntityManager().flush();

            // Re-read after both flushes so the certificate set reflects the database after the
            // items were removed.
            tempFunctionalUnit = find(FunctionalUnit.class, tempFunctionalUnit.getId());

            // toList copies the set before iterating, because the deletions may change the
            // collection being walked; each certificate is looked up again and skipped if it no
            // longer exists, and each delete is flushed on its own.
            for (PropertyCertificate pc : FluentIterable.from(tempFunctionalUnit.getPropertyCertificates()).toList()) {
                pc = find(PropertyCertificate.class, pc.getId());
                if (pc != null) {
                    propertyCertificateManager.deletePCWithoutValidation(pc, context);
                    getEntityManager().flush();
                }
            }

            // Emptied after the deletions, so the unit no longer references the removed
            // certificates when the asset manager deletes it.
            tempFunctionalUnit.getPropertyCertificates().clear();

            evaluationRequest.setTempFunctionalUnit(null);

            collateralAssetManager.delete(tempFunctionalUnit, context);
        }

        // The request itself is deleted only when ready; a request that is not ready survives for
        // a later push.
        if (Boolean.TRUE.equals(evaluationRequest.getReady())) {
            delete(evaluationRequest, context);
        }
    }


    /**
     * Returns rather than throws so callers write throw rethrowSyncFailure(e). Unchecked
     * exceptions keep their type and stack trace, while checked ones become a BaseException that
     * carries only the message.
     */
    private RuntimeException rethrowSyncFailure(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new BaseException(e.getMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pushEvaluationStateWaitingForSupervision(EvaluationRequest evaluationReques, MethodExecutionContext context) {

    }

    /**
     * Called on skip event from REV - no additional Param is not needed
     *
     * @param evaluationId
     * @param context
     * @throws BaseException
     */
    @Override
    public void pushEvaluationStateSkip(String assetId, Long evaluationId, MethodExecutionContext context) throws BaseException {
        // Both identifiers are required; a blank asset id or a null evaluation id raises
        // BaseException.
        if (StringUtils.isEmpty(assetId) || null == evaluationId) {
            throw new BaseException("assetId or evaluationId null");
        }

        // A null lookup result ends the call quietly without changing anything.
        FunctionalUnit functionalUnit = runJPQLQueryWithSingleResult("SELECT c FROM FunctionalUnit c WHERE c.assetId = ?", FunctionalUnit.class, assetId);
        if (functionalUnit == null) {
            return;
        }

        Set<RealEstateEvaluation> evaluationSet = Sets.newHashSet();

        // Matches are found by comparing the text form of the Long event id with that of each
        // evaluation's BigDecimal id, leaving out evaluations in state Inactive. Proxies are
        // resolved first so the instanceof test sees the real class. For example event id 42
        // matches an active evaluation whose id prints as 42.
        for (Evaluation evaluationFu : functionalUnit.getValuations()) {
            evaluationFu = CollateralAssetBatchHelper.getImplementation(evaluationFu);
            if (evaluationFu instanceof RealEstateEvaluation) {
                RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) evaluationFu;
                if (realEstateEvaluation.getEvaluationId() != null
                        && evaluationId.toString().equals(realEstateEvaluation.getEvaluationId().toString())
                        && !"Inactive".equals(realEstateEvaluation.getState())) {
                    evaluationSet.add(realEstateEvaluation);
                }
            }
        }

        if (evaluationSet.isEmpty()) {
            return;
        }

        // For each match, the acceptable-evaluation link on its request and the request link on
        // the evaluation are both cleared and saved.
        for (RealEstateEvaluation evaluation : evaluationSet) {
            EvaluationRequest evaluationRequest = evaluation.getEvaluationRequest();
            if (null != evaluationRequest) {
                evaluationRequest.setAcceptableEvaluation(null);
                save(evaluationRequest, context);
            }

            evaluation.setEvaluationRequest(null);
            save(evaluation, context);
            // Call cancel on EXR
            if (null != evaluationRequest && evaluationRequest.getEvaluationId() != null && new BigDecimal(evaluationRequest.getEvaluationId()).equals(evaluation.getEvaluationId())) {
                // The request is cancelled only when its own evaluationId, turned into a
                // BigDecimal, equals the evaluation's id, so a request that already moved on to
                // another evaluation is left alone.
                pushEvaluationStateCancel(evaluationRequest, context);
            }
        }

    }

    /**
     * Called on remove-evaluation event from REV - no additional Param is needed
     *
     * @param assetId, evaluationId
     * @param context
     * @throws BaseException
     */
    @Override
    public void pushEvaluationStateRemove(String assetId, Long evaluationId, MethodExecutionContext context) throws BaseException {
        if (StringUtils.isEmpty(assetId) || null == evaluationId) {
            throw new BaseException("assetId or evaluationId null");
        }
        // The same asset-id lookup as in skip, but a missing unit simply ends the method through
        // the enclosing null check.
        FunctionalUnit functionalUnit = runJPQLQueryWithSingleResult("SELECT c FROM FunctionalUnit c WHERE c.assetId = ?", FunctionalUnit.class, assetId);

        if (null != functionalUnit) {

            // Unlike skip, a unit without a valuations collection is reported as an error.
            if (null == functionalUnit.getValuations()) {
                throw new BaseException("evaluation not exist!");
            }

            Set<RealEstateEvaluation> evaluationSet = Sets.newHashSet();

            for (Evaluation evaluationFu : functionalUnit.getValuations()) {
                evaluationFu = CollateralAssetBatchHelper.getImplementation(evaluationFu);
                if (evaluationFu instanceof RealEstateEvaluation) {
                    RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) evaluationFu;

                    if (realEstateEvaluation.getEvaluationId() != null
                            && evaluationId.toString().equals(realEstateEvaluation.getEvaluationId().toString())
                            && !"Inactive".equals(realEstateEvaluation.getState())) {
                        evaluationSet.add(realEstateEvaluation);
                    }
                }
            }

            if (evaluationSet.isEmpty()) {
                return;
            }

            // Guard before any change: if a matched evaluation is the unit's actual valuation and
            // has a finished date in an earlier calendar month than now, the whole removal is
            // abandoned. For example one finished in March and removed in April returns unchanged,
            // while a March removal proceeds; the same month of another year also returns.
            for (RealEstateEvaluation evaluation : evaluationSet) {
                if (functionalUnit.getActualValuation() != null && functionalUnit.getActualValuation().equals(evaluation) && evaluation.getEvaluationFinishedDate() != null) {
                    DateTime evaluationFinishedDate = new DateTime(evaluation.getEvaluationFinishedDate());
                    DateTime currentDate = new DateTime();
                    if (!(evaluationFinishedDate.getMonthOfYear() == currentDate.getMonthOfYear() && evaluationFinishedDate.getYear() == currentDate.getYear())) {
                        return;
                    }
                }
            }

            for (RealEstateEvaluation evaluation : evaluationSet) {

                // Each evaluation is unlinked with withREV false, so no unlink call goes back to
                // the service that sent this event; afterwards the links are cleared as in skip.
                unlinkREValuation(evaluation, false, context);

                EvaluationRequest evaluationRequest = evaluation.getEvaluationRequest();
                if (null != evaluationRequest) {
                    evaluationRequest.setAcceptableEvaluation(null);
                    save(evaluationRequest, context);
                }

                evaluation.setEvaluationRequest(null);
                save(evaluation, context);

                // Call cancel on EXR
                if (null != evaluationRequest && evaluationRequest.getEvaluationId() != null && new BigDecimal(evaluationRequest.getEvaluationId()).equals(evaluation.getEvaluationId())) {
                    // Cancelled under the same id-equality rule as in skip.
                    pushEvaluationStateCancel(evaluationRequest, context);
                }

            }
        }
    }

    /**
     * Reject event from Supervision Start after wipe the temporary data after reject evaluation
     * from supervisor or REQSEV
     */
    @Override
    public void pushEvaluationStateCancel(EvaluationRequest evaluationRequest, MethodExecutionContext context) {
        if (null == evaluationRequest) {
            return;
        }
        // The request must have a functional unit; both sides of the unit-request link, including
        // the unit's actual request, are cleared and saved before anything is deleted.
        FunctionalUnit functionalUnit = evaluationRequest.getFunctionalUnit();
        functionalUnit.setEvaluationRequest(null);
        functionalUnit.setActualEvaluationRequest(null);
        evaluationRequest.setFunctionalUnit(null);
        save(functionalUnit, context);
        save(evaluationRequest, context);

        // The temporary unit is unlinked from its actual request, marked invalid and deleted
        // through the asset manager before the request itself is deleted.
        if (null != evaluationRequest.getTempFunctionalUnit()) {
            FunctionalUnit tempFunctionalUnit = evaluationRequest.getTempFunctionalUnit();

            tempFunctionalUnit.setActualEvaluationRequest(null);
            tempFunctionalUnit.setState("invalid");

            evaluationRequest.setTempFunctionalUnit(null);

            collateralAssetManager.delete(tempFunctionalUnit, context);
        }
        // Wipe temp item & evaluationRequest
        delete(evaluationRequest, context);
    }

    /**
     * Asks the valuation manager for the count of valid valuations; a new evaluation needs at
     * least 2, an overwritten one at least 1, and a null count gives false.
     */
    private boolean previousValidValuationPresentForAttachedFU(RealEstateEvaluation evaluation, boolean isNewValuation) {
        Integer validValuationsCount = valuationManager.getValidValuationsCount(evaluation.getId());
        if (isNewValuation) {
            return validValuationsCount != null && validValuationsCount.intValue() >= 2;
        } else {
            return validValuationsCount != null && validValuationsCount.intValue() >= 1;
        }
    }

    /**
     * Loads the subtype settings of the evaluation's asset, which supply the per-segment maximum
     * future-to-new differences.
     */
    private CollateralSubtypeSettings getTypeSettingsForEval(RealEstateEvaluation evaluation) {
        String jpql = "select setting from Evaluation evaluation inner join evaluation.collateralAsset asset inner join asset.collateralTypeSettings setting " +
                "where evaluation.id = ? ";

        return runJPQLQueryWithSingleResult(jpql, CollateralSubtypeSettings.class, evaluation.getId());
    }

    /**
     * Counts main-debtor partners of loans tied to the asset's collaterals along two paths, direct
     * loan links and relation-change items, whose upper-cased client category converted to
     * US7ASCII is LIKE segmentRef; true if either count is at least 1. The callers pass no
     * wildcards, so LIKE acts as equality.
     */
    private boolean hasAttachedLoanInSegment(RealEstateEvaluation evaluation, String segmentRef) {
        String jpql1 = "select count(partner) from CollateralAsset asset inner join asset.collaterals collateral "
                + " inner join collateral.loanCollateralLinks lcLink inner join lcLink.loan loan inner join loan.mainDebtor mainDebtor inner join mainDebtor.partner partner " +
                "where asset.id = ? and upper(convert(partner.clientCategory,'US7ASCII'))  like ?";

        Integer count1 = new Integer(runJPQLQuery(jpql1, evaluation.getCollateralAsset().getId(), segmentRef).get(0).toString());

        String jpql2 = "select count(partner) from CollateralAsset asset inner join asset.collaterals collateral "
                + " inner join collateral.relationChangeItems relItem inner join relItem.basicLoan loan inner join loan.mainDebtor mainDebtor inner join mainDebtor.partner partner " +
                "where asset.id = ? and upper(convert(partner.clientCategory,'US7ASCII'))  like ?";

        Integer count2 = new Integer(runJPQLQuery(jpql2, evaluation.getCollateralAsset().getId(), segmentRef).get(0).toString());

        return count1.intValue() >= 1 || count2.intValue() >= 1;
    }

    private void doPriceDifferenceBetweenCurrentandNewAppraisal(RealEstateEvaluation evaluation, boolean isNewValuation, RealEstateEvaluation overWrittenValuation, EvaluationRequest evaluationRequest, RealEstateEvaluation originalActualEvaluation, MethodExecutionContext executionContext) {
        // Runs only when an earlier valid valuation exists, the request's old state is VFS in any
        // letter case, and a supervision is present.
        if (previousValidValuationPresentForAttachedFU(evaluation, isNewValuation) && evaluationRequest.getEvaluationOldState() != null && evaluationRequest.getEvaluationOldState().equalsIgnoreCase("VFS") && evaluationRequest.getSupervision() != null
        ) {

            CollateralSubtypeSettings collateralSubtypeSettings = getTypeSettingsForEval(evaluation);

            // A segment applies only when its configured maximum difference is positive and a loan
            // in that segment is attached; the segment query runs only after the positive check
            // passes.
            boolean hasAttachedLoanInCorpSegment = collateralSubtypeSettings.getFutureNewValueMaxDiffCorp() != null && collateralSubtypeSettings.getFutureNewValueMaxDiffCorp().compareTo(BigDecimal.ZERO) > 0
                    && hasAttachedLoanInSegment(evaluation, "CORPORATE");
            boolean hasAttachedLoanInRetailSegment = collateralSubtypeSettings.getFutureNewValueMaxDiffRetail() != null && collateralSubtypeSettings.getFutureNewValueMaxDiffRetail().compareTo(BigDecimal.ZERO) > 0
                    && hasAttachedLoanInSegment(evaluation, "RETAIL");
            boolean hasAttachedLoanInMSESegment = collateralSubtypeSettings.getFutureNewValueMaxDiffMSE() != null && collateralSubtypeSettings.getFutureNewValueMaxDiffMSE().compareTo(BigDecimal.ZERO) > 0
                    && hasAttachedLoanInSegment(evaluation, "MSE");

            // Starts at 1 and keeps the smallest applicable limit; if none applies it stays 1 and
            // the check below is skipped. For example applicable Corp 0.2 and Retail 0.1 give 0.1.
            BigDecimal maxDiff = BigDecimal.ONE;
            if (hasAttachedLoanInCorpSegment) {
                maxDiff = maxDiff.min(collateralSubtypeSettings.getFutureNewValueMaxDiffCorp());
            }
            if (hasAttachedLoanInRetailSegment) {
                maxDiff = maxDiff.min(collateralSubtypeSettings.getFutureNewValueMaxDiffRetail());
            }
            if (hasAttachedLoanInMSESegment) {
                maxDiff = maxDiff.min(collateralSubtypeSettings.getFutureNewValueMaxDiffMSE());
            }

            // The previous base value defaults to the asset's, but is replaced by the original
            // actual evaluation's base value, or zero when that is missing, whenever one was
            // passed; the asset's base value must still be non-null to enter.
            if (maxDiff.compareTo(BigDecimal.ONE) < 0 && evaluation.getCollateralAsset().getBaseValue() != null) {
                BigDecimal previousBaseValue = evaluation.getCollateralAsset().getBaseValue();
                if (originalActualEvaluation != null) {
                    previousBaseValue = originalActualEvaluation.getBaseValue() != null ? originalActualEvaluation.getBaseValue() : BigDecimal.ZERO;
                }
                BigDecimal supervisionBaseValue = evaluationRequest.getSupervision().getBaseValue();
                if (supervisionBaseValue == null) {
                    supervisionBaseValue = BigDecimal.ZERO;
                }
                // Example: previous 1,000,000, supervision 850,000, maxDiff 0.1. The difference of
                // 150,000 exceeds the allowed 100,000, so notification 1538 fires with PERC_DROP
                // 15, that is 0.15 rounded half-up to two places, times 100, as an int.
                BigDecimal baseDifference = previousBaseValue.subtract(supervisionBaseValue);
                BigDecimal maxAllowedDrop = previousBaseValue.multiply(maxDiff);
                if (baseDifference.compareTo(maxAllowedDrop) > 0) {
                    Map<String, Object> params = new HashMap();
                    String percDrop = Integer.toString(baseDifference.divide(previousBaseValue, 2, BigDecimal.ROUND_HALF_UP).multiply(NullSafeBigDecimalMethod.HUNDRED).intValue());
                    params.put("PERC_DROP", percDrop);

                    // The valuation reported as previous is, by priority, the original actual
                    // evaluation, else for a new evaluation the asset's previous valuation from
                    // the asset manager, else the overwritten copy.
                    RealEstateEvaluation prevValuation = null;
                    if (isNewValuation) {
                        prevValuation = collateralAssetManager.getFUPreviousValuation(evaluation.getCollateralAsset().getId());
                    } else {
                        prevValuation = overWrittenValuation;
                    }
                    if (originalActualEvaluation != null) {
                        prevValuation = originalActualEvaluation;
                    }
                    params.put("PREV_REV", prevValuation);
                    params.put("CUR_REV", evaluation);
                    notificationManager.fireNotification("1538", evaluation.getCollateralAsset(), params, executionContext);
                }
            }
        }
    }



    /**
     * Find active RealEstateEvaluations by evaluationId, assetId and evaluation type.
     *
     * @param assetId
     * @param evaluationId
     * @return RealEstateEvaluations found - empty list if none found
     */
    public List<RealEstateEvaluation> getRealEstateEvaluation(String assetId, BigDecimal evaluationId, String evaluationType, boolean isLiquidation) {
        // A null type means T2. With a liquidation period, T1 and T2 become L1, T5 becomes L2 and
        // any other type L1, so T5 with liquidation searches for L2.
        if (evaluationType == null) {
            evaluationType = "T2";
        }
        if (isLiquidation) {
            switch (evaluationType) {
                case "T1":
                case "T2":
                    evaluationType = "L1";
                    break;
                case "T5":
                    evaluationType = "L2";
                    break;
                default:
                    evaluationType = "L1";
                    break;
            }
        }
        List<RealEstateEvaluation> result = new ArrayList();
        // Only Active evaluations with the same asset id, external id and type are returned,
        // newest finished date first, then newest creation time, then highest id, so a caller's
        // first element is the most recent one.
        List<RealEstateEvaluation> evaluations = runJPQLQuery("select v from RealEstateEvaluation v where v.collateralAsset.assetId = ? and v.evaluationId = ? and v.state = ? and evaluationType = ? order by v.evaluationFinishedDate DESC, v.createTime DESC, v.id DESC", RealEstateEvaluation.class, assetId, evaluationId, RealEstateEvaluation.State.ACTIVE.toString(), evaluationType);

        // The result is a fresh list and is never null, empty when nothing matched.
        if (!CollectionUtils.isEmpty(evaluations)) {
            result.addAll(evaluations);
        }
        return result;
    }

    /**
     * Builds an unsaved Active RealEstateEvaluation bound to the unit, leaving the external id
     * unset when none is given; mapForVFE or mapForVFS then fills the other fields and saves it.
     */
    private RealEstateEvaluation createEvaluation(FunctionalUnit functionalUnit, BigDecimal evaluationId) {
        RealEstateEvaluation newEvaluation = new RealEstateEvaluation();
        newEvaluation.setCollateralAsset(functionalUnit);
        if (evaluationId != null) {
            newEvaluation.setEvaluationId(evaluationId);
        }
        newEvaluation.setBusinessEntityDescriptorId("cscollateral/" + RealEstateEvaluation.class.getSimpleName());
        newEvaluation.setState(RealEstateEvaluation.State.ACTIVE.toString());
        return newEvaluation;
    }

    /**
     * Store the new evaluation as actual valuation of the functional unit and run the price checks
     *
     * @param evaluationRequest
     */
    private void requestToEvaluation(EvaluationRequest evaluationRequest, RealEstateEvaluation newEvaluation, RealEstateEvaluation overWrittenValuation, FunctionalUnit functionalUnit, boolean newValuationCreated, boolean needsPriceComparison, RealEstateEvaluation originalActualEvaluation, MethodExecutionContext context) {
        // The modelled price check runs and the evaluation is saved before any linking; the later
        // future-value check compares its id with those of the unit's other valuations.
        valuationManager.doModelledPriceDifferenceMovableProcessing(newEvaluation, context);

        save(newEvaluation, context);

        if (null != functionalUnit) {

            // The current actual valuation is unlinked on both sides and saved before the new
            // evaluation is attached, so the old evaluation no longer names this unit as the one
            // it is actual for.
            if (null != functionalUnit.getActualValuation()) {
                Evaluation evaluation = functionalUnit.getActualValuation();

                functionalUnit.setActualValuation(null);
                evaluation.setCollateralAssetToAct(null);

                save(evaluation, context);
                save(functionalUnit, context);
            }

            // A missing valuations set is created on demand before the new evaluation is added.
            if (null == functionalUnit.getValuations()) {
                functionalUnit.setValuations(new HashSet<Evaluation>());
            }
            functionalUnit.getValuations().add(newEvaluation);

            // The evaluation is set as both the owning asset and the collateralAssetToAct side;
            // the check at the end reloads the asset to see whether its actual valuation really
            // became this one.
            newEvaluation.setCollateralAsset(functionalUnit);
            newEvaluation.setCollateralAssetToAct(functionalUnit);

            save(functionalUnit, context);
            save(newEvaluation, context);
        }
        // The appraisal comparison runs only when the caller asks for it, while the
        // future-versus-current check runs for every evaluation stored here.
        if (needsPriceComparison) {
            doPriceDifferenceBetweenCurrentandNewAppraisal(newEvaluation, newValuationCreated, overWrittenValuation, evaluationRequest, originalActualEvaluation, context);
        }
        doPriceDifferenceBetweenFutureAndCurrentValue(newEvaluation, functionalUnit, context);

        //Link evaluation with rsmv
        newEvaluation.setEvaluationRequest(evaluationRequest);

        valuationManager.refreshAssetOnEvaluationInsert(newEvaluation, true, MethodExecutionContextTreadLocal.get());

        valuationManager.modifyEvaluator(newEvaluation);


        // The asset is read again after the refresh, and an evaluation history entry is written
        // only when the new evaluation ended up as its actual valuation.
        CollateralAsset collateralAsset = find(CollateralAsset.class, newEvaluation.getCollateralAsset().getId());

        if (newEvaluation.equals(collateralAsset.getActualValuation())) {
            valuationManager.createEvaluationHistory(newEvaluation, "cscollateral/EvaluationHistory/revEvaluation");
        }

    }

    /**
     * Produces an unsaved copy of an existing evaluation's values, leaving out the id and the
     * listed relations, so the appraisal comparison can report the figures that are about to be
     * overwritten. Any reflection failure becomes a generic configuration ValidationException.
     */
    private RealEstateEvaluation getOverWrittenValuation(RealEstateEvaluation newEvaluation) {
        RealEstateEvaluation overWrittenValuation = new RealEstateEvaluation();
        try {
            BeanUtils.copyProperties(overWrittenValuation, newEvaluation, "id", "monitoring", "nonContractualExpert", "evaluationRequest", "collateralAssetToAct", "expertOpinion", "collateralAsset");
            return overWrittenValuation;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new ValidationException("cscollateral/genericConfigError", false);
        }

    }

    /**
     * A supervision matches an existing evaluation only when the supervisor user names are equal
     * and the finished dates agree to the millisecond, two nulls counting as equal; a null
     * evaluation date is compared as 0 against a set supervision date. Anything else counts as a
     * new supervision.
     */
    private boolean isNewSupervision(Supervision supervision, RealEstateEvaluation evaluation) {
        boolean result = true;
        if (StringUtils.isEqual(supervision.getSupervisorUserName(), evaluation.getSupervisorUserName())) {
            boolean dateEqual;
            if (supervision.getEvaluationFinishedDate() == null) {
                dateEqual = evaluation.getEvaluationFinishedDate() == null;
            } else {
                dateEqual = supervision.getEvaluationFinishedDate().getTime() == (evaluation.getEvaluationFinishedDate() == null ? 0 : evaluation.getEvaluationFinishedDate().getTime());
            }
            result = !dateEqual;
        }
        return result;
    }

    /**
     * Create or update the evaluations from the evaluation request results and attach them to the functional unit
     *
     * @param evaluationRequest
     */
    private void requestToEvaluation(EvaluationRequest evaluationRequest, MethodExecutionContext context) {
        // The unit is found by the request's asset id and unproxied, and it must exist. The
        // original actual valuation is captured before any change, so usage data can later be
        // copied only if the actual valuation changed.
        FunctionalUnit functionalUnit = EntityUtil.unproxy(getFunctionUnitByAssetId(evaluationRequest.getAssetId()));
        BigDecimal evaluationId = evaluationRequest.getEvaluationId() == null ? null : new BigDecimal(evaluationRequest.getEvaluationId());

        Evaluation originalActualValuation = EntityUtil.unproxy(functionalUnit.getActualValuation());
        // Candidate evaluations for an SpzResult match its type and its liquidation flag; those
        // for a Supervision are T2 without liquidation. A missing part yields an empty list.
        List<RealEstateEvaluation> possibleEvaluations = (evaluationRequest.getSpzResult() == null) ? new ArrayList<RealEstateEvaluation>() : getRealEstateEvaluation(functionalUnit.getAssetId(), evaluationId, evaluationRequest.getSpzResult().getEvaluationType(), evaluationRequest.getSpzResult().getLiquidationPeriod() != null);
        List<RealEstateEvaluation> possibleT2Evaluations = (evaluationRequest.getSupervision() == null) ? new ArrayList<RealEstateEvaluation>() : getRealEstateEvaluation(functionalUnit.getAssetId(), evaluationId, null, false);

        // For an SpzResult the newest matching evaluation is reused and a copy of its old values
        // kept, or a new one is created and flagged as new.
        RealEstateEvaluation newEvaluation = CollectionUtils.isEmpty(possibleEvaluations) ? null : possibleEvaluations.iterator().next();
        RealEstateEvaluation overWrittenValuation = null;
        boolean newValuationCreated = false;

        if (evaluationRequest.getSpzResult() != null) {
            if (newEvaluation == null) {
                newEvaluation = createEvaluation(functionalUnit, evaluationId);
                newValuationCreated = true;
            } else {
                overWrittenValuation = getOverWrittenValuation(newEvaluation);
            }

            if (newEvaluation != null) {
                mapForVFE(evaluationRequest, newEvaluation);
            }
        }

        RealEstateEvaluation newEvaluationT2 = null;
        RealEstateEvaluation overWrittenValuationT2 = null;
        boolean newValuationCreatedT2 = false;
        if (evaluationRequest.getSupervision() != null) {
            // For a Supervision the default overwritten copy comes from the newest candidate. A
            // candidate with the same supervisor and finished date is reused with its own copy;
            // otherwise a new evaluation is created while the newest candidate's copy stays.
            // newValuationCreatedT2 becomes true only when there were no candidates at all.
            if (!CollectionUtils.isEmpty(possibleT2Evaluations)) {
                overWrittenValuationT2 = getOverWrittenValuation(possibleT2Evaluations.iterator().next());

                boolean containsSameValuation = false;
                for (RealEstateEvaluation possibleT2Evaluation : possibleT2Evaluations) {
                    if (!isNewSupervision(evaluationRequest.getSupervision(), possibleT2Evaluation)) {
                        overWrittenValuationT2 = getOverWrittenValuation(possibleT2Evaluation);
                        newEvaluationT2 = possibleT2Evaluation;
                        containsSameValuation = true;
                        break;
                    }
                }
                if (!containsSameValuation) {
                    newEvaluationT2 = createEvaluation(functionalUnit, evaluationId);
                }
            } else {
                newEvaluationT2 = createEvaluation(functionalUnit, evaluationId);
                newValuationCreatedT2 = true;
            }

            if (newEvaluationT2 != null) {
                mapForVFS(evaluationRequest, newEvaluationT2);
                // With both parts present, the supervision evaluation takes its current and
                // previous rental income from the SpzResult evaluation.
                if (evaluationRequest.getSpzResult() != null) {
                    newEvaluationT2.setAnnualRentalIncomeCZK(newEvaluation.getAnnualRentalIncomeCZK());
                    newEvaluationT2.setPreviousAnnualRentalIncomeCZK(newEvaluation.getPreviousAnnualRentalIncomeCZK());
                }
            }
        }


        // With both parts present, the SpzResult evaluation is stored first without price
        // comparison. The supervision evaluation follows with comparison against the original
        // actual valuation, which is loaded only when its descriptor names a RealEstateEvaluation.
        // A request with neither part raises BaseException.
        if (evaluationRequest.getSpzResult() != null && evaluationRequest.getSupervision() != null) {
            requestToEvaluation(evaluationRequest, newEvaluation, overWrittenValuation, functionalUnit, newValuationCreated, false, null, context);
            RealEstateEvaluation originalActualREEvaluation = null;
            if (originalActualValuation != null && originalActualValuation.getId() != null && "cscollateral/RealEstateEvaluation".equals(originalActualValuation.getBusinessEntityDescriptorId())) {
                originalActualREEvaluation = find(RealEstateEvaluation.class, originalActualValuation.getId());
            }

            requestToEvaluation(evaluationRequest, newEvaluationT2, overWrittenValuationT2, functionalUnit, newValuationCreatedT2, true, originalActualREEvaluation, context);

        } else if (evaluationRequest.getSpzResult() != null) {
            requestToEvaluation(evaluationRequest, newEvaluation, overWrittenValuation, functionalUnit, newValuationCreated, true, null, context);

        } else if (evaluationRequest.getSupervision() != null) {
            requestToEvaluation(evaluationRequest, newEvaluationT2, overWrittenValuationT2, functionalUnit, newValuationCreatedT2, true, null, context);

        } else {
            throw new BaseException("evaluationRequest is empty");
        }


        // The unit's actual-request link is cleared on both sides and the request saved.
        EvaluationRequest request = functionalUnit.getActualEvaluationRequest();
        if (null != request) {
            request.setFunctionalUnit(null);
        }

        functionalUnit.setActualEvaluationRequest(null);

        save(request, context);

        // Address and GPS come from the temporary unit. Usage is copied only when the actual
        // valuation changed, and the under-construction flag only then and only if not yet set on
        // the unit.
        if (evaluationRequest.getTempFunctionalUnit() != null) {
            updateAddressData(functionalUnit, evaluationRequest.getTempFunctionalUnit(), false, true);

            if (hasActualEvaluationChanged(originalActualValuation, functionalUnit.getActualValuation())) {
                if (evaluationRequest.getTempFunctionalUnit().getUtilizationFu() != null) {
                    functionalUnit.setUtilizationFu(evaluationRequest.getTempFunctionalUnit().getUtilizationFu());
                }
                if (functionalUnit.getUnderConstruction() == null && evaluationRequest.getTempFunctionalUnit().getUnderConstruction() != null) {
                    functionalUnit.setUnderConstruction(evaluationRequest.getTempFunctionalUnit().getUnderConstruction());
                }
            }
        }

        save(functionalUnit, context);


        // Notifications 3028 and 3027, the latter with the argument 'RETAIL', 'CMS', are revoked
        // for the unit once the evaluation is stored.
        notificationManager.revokeNotification("3028", null, functionalUnit, context);
        notificationManager.revokeNotification("3027", "'RETAIL', 'CMS'", functionalUnit, context);

        save(evaluationRequest, context);
    }

    /**
     * True when an actual valuation appeared where there was none, or when both exist and their
     * ids differ, a null original id against a set current id counting as a change. A valuation
     * that disappeared gives false.
     */
    private boolean hasActualEvaluationChanged(Evaluation originalActualValuation, Evaluation currentActualValuation) {
        if (originalActualValuation == null) {
            if (currentActualValuation != null) {
                return true;
            }
        } else {
            if (currentActualValuation != null) {
                if (originalActualValuation.getId() == null) {
                    if (currentActualValuation.getId() != null) {
                        return true;
                    }
                } else {
                    if (!originalActualValuation.getId().equals(currentActualValuation.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The previous valuation is the last one in ValuationComparator order among T1, T2 and T5
     * evaluations other than the new one with a smaller id; both ids must be set.
     */
    private void doPriceDifferenceBetweenFutureAndCurrentValue(RealEstateEvaluation actualValuation, FunctionalUnit functionalUnit, MethodExecutionContext context) {
        RealEstateEvaluation previousValuation = null;

        List<Evaluation> valuationList = new ArrayList<Evaluation>(functionalUnit.getValuations());

        Collections.sort(valuationList, new ValuationComparator());

        for (Evaluation evaluation : valuationList) {
            if (Arrays.asList("T1", "T2", "T5").contains(evaluation.getEvaluationType()) && !actualValuation.equals(evaluation) && actualValuation.getId() > evaluation.getId()) {
                Evaluation impEvaluation = CollateralAssetBatchHelper.getImplementation(evaluation);
                if (impEvaluation instanceof RealEstateEvaluation) {
                    previousValuation = (RealEstateEvaluation) impEvaluation;
                }
            }
        }

        if (previousValuation != null) {

            // The thresholds are read as text from system properties, and a comma is replaced by a
            // point so a value such as 5,5 parses as 5.5.
            BigDecimal dropOfExpectedFutureValue = new BigDecimal(systemPropertyManager.getSystemProperty("cscollateral", "valuation", "dropOfExpectedFutureValue").getValue().replace(",", "."));
            BigDecimal expectedDifferenceOfFutureValueAndNewBaseValue = new BigDecimal(systemPropertyManager.getSystemProperty("cscollateral", "valuation", "differenceOfFutureValueAndNewBaseValue").getValue().replace(",", "."));

            Map<String, Object> customAttrs = new HashMap<String, Object>();
            customAttrs.put(PARAM_EVALUATION_KEY, actualValuation);
            customAttrs.put(PARAM_PREV_EVALUATION_KEY, previousValuation);

            // Case one: both future prices are set and the new one is lower. The drop is computed
            // with the NullSafeBigDecimalMethod helpers as old minus new, divided by old, times
            // 100, rounded to whole; for example 2,000,000 to 1,700,000 gives 15, and notification
            // 1539 fires if that exceeds the first threshold.
            if (actualValuation.getFutureStandardPrice() != null && previousValuation.getFutureStandardPrice() != null &&
                    previousValuation.getFutureStandardPrice().compareTo(actualValuation.getFutureStandardPrice()) > 0) {
                BigDecimal futureValueDrop = NullSafeBigDecimalMethod.roundToWhole(NullSafeBigDecimalMethod.divideAndMultiple100(NullSafeBigDecimalMethod.subtract(previousValuation.getFutureStandardPrice(), actualValuation.getFutureStandardPrice()), previousValuation.getFutureStandardPrice()));
                if (futureValueDrop.compareTo(dropOfExpectedFutureValue) > 0) {
                    customAttrs.put(PARAM_FUTURE_VALUE_DROP, futureValueDrop);
                    notificationManager.fireNotification("1539", actualValuation.getCollateralAsset(), customAttrs, context);
                }
            }

            // Case two: the new evaluation has no future price but a base value below the old
            // future price. The same percentage uses the base value, is compared with the second
            // threshold and fires 1540; both cases share one attribute map.
            if (actualValuation.getFutureStandardPrice() == null && previousValuation.getFutureStandardPrice() != null &&
                    actualValuation.getBaseValue() != null && previousValuation.getFutureStandardPrice().compareTo(actualValuation.getBaseValue()) > 0) {
                BigDecimal differenceOfFutureValueAndNewBaseValue = NullSafeBigDecimalMethod.roundToWhole(NullSafeBigDecimalMethod.divideAndMultiple100(NullSafeBigDecimalMethod.subtract(previousValuation.getFutureStandardPrice(), actualValuation.getBaseValue()), previousValuation.getFutureStandardPrice()));
                if (differenceOfFutureValueAndNewBaseValue.compareTo(expectedDifferenceOfFutureValueAndNewBaseValue) > 0) {
                    customAttrs.put(PARAM_DIFFERENCE_KEY, differenceOfFutureValueAndNewBaseValue);
                    notificationManager.fireNotification("1540", actualValuation.getCollateralAsset(), customAttrs, context);
                }
            }
        }
    }

    private void updateAddressData(FunctionalUnit functionalUnit, FunctionalUnit tempFunctionalUnit, boolean isTempFuWithoutPC, boolean updateGPS) {
        // GPS coordinates are copied only when requested and both are present on the temporary
        // unit.
        if (updateGPS && tempFunctionalUnit.getLatitude() != null && tempFunctionalUnit.getLongitude() != null) {
            functionalUnit.setLatitude(tempFunctionalUnit.getLatitude());
            functionalUnit.setLongitude(tempFunctionalUnit.getLongitude());
        }

        // A unit whose city is already filled keeps its whole address; the rest runs only to fill
        // an empty one.
        if (!StringUtils.isEmpty(functionalUnit.getCity())) {
            return;
        }

        Set<PropertyCertificate> propertyCertificates;
        // isTempFuWithoutPC selects the Colman unit's certificates as the source; otherwise the
        // temporary unit's are used.
        if (isTempFuWithoutPC) {
            propertyCertificates = functionalUnit.getPropertyCertificates();
        } else {
            propertyCertificates = tempFunctionalUnit.getPropertyCertificates();
        }

        // The temporary unit's cadastre territory is taken only if some source certificate has the
        // same territory; otherwise the territory of the certificate with the lowest id is used,
        // and the unit's territory stays as it is if none exists.
        boolean hasMatchingCadastreTerritory = false;
        if (!StringUtils.isEmpty(tempFunctionalUnit.getCadastreTerritory()) && propertyCertificates != null) {
            for (PropertyCertificate propertyCertificate : propertyCertificates) {
                if (propertyCertificate != null && tempFunctionalUnit.getCadastreTerritory().equals(propertyCertificate.getCadastreTerritory())) {
                    hasMatchingCadastreTerritory = true;
                }
            }
        }

        if (hasMatchingCadastreTerritory) {
            functionalUnit.setCadastreTerritory(tempFunctionalUnit.getCadastreTerritory());
        } else {
            PropertyCertificate propertyCertificate = findFirstPropertyCertificate(propertyCertificates);
            if (propertyCertificate != null) {
                functionalUnit.setCadastreTerritory(propertyCertificate.getCadastreTerritory());
            }
        }

        // City, region and ZIP are derived from the territory through CadastreUtils, while
        // building numbers, street and country are copied from the temporary unit even when they
        // are null.
        functionalUnit.setCity(CadastreUtils.getCityFromCodeBase(functionalUnit.getCadastreTerritory()));
        functionalUnit.setRegion(CadastreUtils.getRegionFromCodeBase(functionalUnit.getCadastreTerritory()));
        functionalUnit.setZipCode(CadastreUtils.getZipCodeFromCodeBase(functionalUnit.getCadastreTerritory()));

        functionalUnit.setBuildingNumber(tempFunctionalUnit.getBuildingNumber());
        functionalUnit.setRegistryBuildingNumber(tempFunctionalUnit.getRegistryBuildingNumber());
        functionalUnit.setStreet(tempFunctionalUnit.getStreet());
        functionalUnit.setCountry(tempFunctionalUnit.getCountry());
    }

    /**
     * Returns the certificate with the smallest non-null id, skipping null entries and unsaved
     * ones, so the choice does not depend on set iteration order; null for a null or empty set.
     */
    private PropertyCertificate findFirstPropertyCertificate(Set<PropertyCertificate> propertyCertificates) {
        if (propertyCertificates == null) {
            return null;
        }
        PropertyCertificate result = null;
        for (PropertyCertificate propertyCertificate : propertyCertificates) {
            if (propertyCertificate != null && propertyCertificate.getId() != null) {
                if (result == null) {
                    result = propertyCertificate;
                } else if (propertyCertificate.getId() < result.getId()) {
                    result = propertyCertificate;
                }
            }
        }
        return result;
    }

    /**
     * An SpzResult of type T12, or one whose unique code contains AKT, marks an actualisation;
     * only without an SpzResult is a Supervision of type S3 checked. A null request or an
     * SpzResult with no unique code that is not T12 gives false.
     */
    private boolean isActualisation(EvaluationRequest evaluationRequest) {
        if (evaluationRequest == null) {
            return false;
        }
        if (evaluationRequest.getSpzResult() != null) {
            if ("T12".equals(evaluationRequest.getSpzResult().getEvaluationType())) {
                return true;
            }
            if (evaluationRequest.getSpzResult().getEvaluationUniqueCode() != null) {
                return evaluationRequest.getSpzResult().getEvaluationUniqueCode().contains("AKT");
            }
        } else if (evaluationRequest.getSupervision() != null) {
            if ("S3".equals(evaluationRequest.getSupervision().getEvaluationType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a ready result can be accepted without a user; a request without a temporary
     * unit or with a unit that has no items gets the notification and WMP and nothing else
     * happens.
     */
    public void pushEvaluationStateEvaluationRecived(EvaluationRequest evaluationRequest, boolean fromRegColl, MethodExecutionContext context) {
        if (evaluationRequest.getTempFunctionalUnit() == null || CollectionUtils.isEmpty(evaluationRequest.getTempFunctionalUnit().getAssetItems())) {
            sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
            return;
        }
        // Branches are tried in order: any non-registered item leads to WMP; matching units only
        // update address data and keep the state; a reg coll call saves WMP without notification;
        // activated collateral leads to WMP; no agreement document leads to an auto-merge attempt;
        // anything else leads to WMP.
        if (hasNonRegisteredItem(evaluationRequest.getTempFunctionalUnit())) {
            sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
            evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());
        } else if (matchingFunctionalUnits(evaluationRequest, fromRegColl)) {
            FunctionalUnit functionalUnit = getFunctionUnitByAssetId(evaluationRequest.getAssetId());
            updateAddressData(functionalUnit, evaluationRequest.getTempFunctionalUnit(), false, false);
            return;
        } else if (fromRegColl) {
            evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());
            save(evaluationRequest, context);
            evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());
        } else if (!onlyNonActiveCollsOnAsset(evaluationRequest)) {
            sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
            evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());
        } else if (!checkAgreement(evaluationRequest.getFunctionalUnit())) {
            // The auto-merge is refused when any conflict is REV_NOT_LINKED, or REV_NONREG on a
            // NonRegisteredREAI; otherwise every item, the NONE ones included, goes through
            // mergeFunctionalUnit without the warning check.
            List<NotMachingItem> items = getConflictedAssetItems(evaluationRequest.getFunctionalUnit(), evaluationRequest.getTempFunctionalUnit());
            boolean merge = true;
            for (NotMachingItem item : items) {
                if (NotMachingItem.ProblemType.REV_NOT_LINKED.equals(item.getProblem())) {
                    merge = false;
                    break;
                } else if (NotMachingItem.ProblemType.REV_NONREG.equals(item.getProblem()) && item.getAssetItem() instanceof NonRegisteredREAI) {
                    merge = false;
                    break;
                }
            }
            if (merge) {
                autoAcceptValuationMerge(evaluationRequest, items);
            } else {
                sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
                evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());
            }
        } else {
            sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
            evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());
        }
    }

    /**
     * Checks whether agreement is uploaded
     */
    private boolean checkAgreement(FunctionalUnit functionalUnit) {
        // The document type comes from a system property; a lookup failure is only logged and the
        // search continues with the initial value.
        String agreementDocType = "";
        try {
            agreementDocType = systemPropertyManager.getPropertyValueAsString("cscollateral", "EvaluationRequest", "AgreementDocType");
        } catch (Exception e) {
            logger.error("AgreementDocType empty", e);
        }

        // Collateral and document sets that Hibernate has not loaded yet are fetched through the
        // managers instead of being lazily initialised.
        Set<Collateral> collaterals = functionalUnit.getCollaterals();

        if (!Hibernate.isInitialized(functionalUnit.getCollaterals())) {
            collaterals = new HashSet(collateralAssetManager.findCollateralsForAsset(functionalUnit));
        }

        CollateralManager collateraManager = EJBHelper.getInstance().getEjb(CollateralManager.class);

        // Returns true at the first document of the agreement type on any collateral of the unit.
        for (Collateral collateral : collaterals) {
            Set<Document> documents = collateral.getDocuments();

            if (!Hibernate.isInitialized(collateral.getDocuments())) {
                documents = collateraManager.fetchDocuments(collateral).getDocuments();
            }

            for (Document document : documents) {
                if (document.getDocumentType() != null && document.getDocumentType().equals(agreementDocType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collect the different Asset eg. RealEstate
     *
     * @param evaluationRequest
     * @return
     */
    public List<NotMachingItem> getConflictedAssetItems(EvaluationRequest evaluationRequest) {
        ArrayList<NotMachingItem> list = new ArrayList<NotMachingItem>();
        if (null == evaluationRequest) {
            return list;
        }

        // The request is read again by id so the comparison uses its stored temporary unit; a null
        // request, an unknown unit or a missing temporary unit give an empty list.
        evaluationRequest = find(EvaluationRequest.class, evaluationRequest.getId());

        FunctionalUnit functionUnitByAssetId = getFunctionUnitByAssetId(evaluationRequest.getAssetId());

        if (null != functionUnitByAssetId && null != evaluationRequest.getTempFunctionalUnit()) {
            return getConflictedAssetItems(functionUnitByAssetId, evaluationRequest.getTempFunctionalUnit());
        }

        return list;
    }

    /**
     * Compares two units by technical key, which is the real estate id or non_existent_ plus the
     * item id when there is none, so such items pair up only when the same item id is on both
     * sides. On the REV side, items reached through its certificates override same-key entries
     * from its item map.
     */
    public List<NotMachingItem> getConflictedAssetItems(FunctionalUnit colman, FunctionalUnit rev) {
        List<NotMachingItem> list = new ArrayList<NotMachingItem>();
        Map<String, CollateralAssetItem> colmanKeys = getTechnicalKeysMap(colman);
        Map<String, CollateralAssetItem> revKyes = getTechnicalKeysMap(rev);
        revKyes.putAll(getTechnikalKeysMapOfPropertyCertificates(rev));
        Set<String> colmanPropertyCertificatesKyes = getTechnikalKeysOfPropertyCertificates(colman);
        colman.getAssetItems();
        colman.getPropertyCertificates();

        // inner join
        for (String key : colmanKeys.keySet()) {
            if (revKyes.containsKey(key)) {
                list.add(new NotMachingItem(colman, colmanKeys.get(key), NotMachingItem.ProblemType.NONE));
                revKyes.remove(key);
            } else {
                list.add(new NotMachingItem(colman, colmanKeys.get(key), NotMachingItem.ProblemType.COLMAN_NOT_PRESENT));
            }
        }
        for (String key : revKyes.keySet()) {

            // Remaining REV keys: a non-registered item with a real estate id is REV_NONREG, a key
            // among the real estates on Colman's certificates is REV_LINKED, and anything else is
            // REV_NOT_LINKED.
            if (revKyes.get(key) instanceof NonRegisteredREAI && null != ((RealEstateAssetItem) revKyes.get(key)).getRealEstateID()) {
                list.add(new NotMachingItem(colman, revKyes.get(key), NotMachingItem.ProblemType.REV_NONREG));
            } else if (colmanPropertyCertificatesKyes.contains(key)) {
                list.add(new NotMachingItem(colman, revKyes.get(key), NotMachingItem.ProblemType.REV_LINKED));
            } else {
                list.add(new NotMachingItem(colman, revKyes.get(key), NotMachingItem.ProblemType.REV_NOT_LINKED));
            }
        }

        if (!list.isEmpty()) {
            logger.debug("+-- Confilcted Asset Items  Begin------------------------------------------------");
            for (NotMachingItem item : list) {
                logger.debug("| " + item);
            }
            logger.debug("+-- Confilcted Asset Items  End--------------------------------------------------");
        }

        return list;
    }

    /**
     * Evaluate what problem accur after comparing Colman versus REV
     *
     * @param item
     */
    public void resolveConflict(NotMachingItem item) {
        // Only COLMAN_NOT_PRESENT and REV_LINKED change data; the REV_NOT_LINKED and REV_NONREG
        // handlers do nothing, and NONE falls to the default branch.
        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();

        if (null == item || null == item.getProblem() || null == item.getCheckedFunctionalUnit()) {
            return;
        }

        switch (item.getProblem()) {
            case COLMAN_NOT_PRESENT:
                resolveConflictColmanNotPresent(item, context);
                break;
            case REV_LINKED:
                resolveConflictRevLinked(item, context);
                break;
            case REV_NOT_LINKED:
                resolveConflictRevNotLinked(item, context);
                break;
            case REV_NONREG:
                resolveConflictNonreg(item, context);
                break;
            default:
                break;
        }

    }

    /**
     * Delete the difference between Colman and REV
     *
     * @param item
     * @param context
     */
    public void resolveConflictColmanNotPresent(NotMachingItem item, MethodExecutionContext context) {
        // Acts only on a ticked item; it is removed from its current asset's collection and that
        // asset saved before the item, now without an asset, is deleted.
        if (null == item || !item.isCheckbox() || null == item.getCheckedFunctionalUnit() || null == item.getAssetItem()) {
            return;
        }

        // for each conflict with checked items
        CollateralAssetItem assetItem = find(CollateralAssetItem.class, item.getAssetItem().getId());

        assetItem.getAsset().getAssetItems().remove(assetItem);

        save(assetItem.getAsset(), context);

        assetItem.setAsset(null);

        delete(assetItem, context);
    }

    /**
     * Move the asset item to the checked functional unit according to REV
     *
     * @param item
     * @param context
     */
    public void resolveConflictRevLinked(NotMachingItem item, MethodExecutionContext context) {
        // Acts only on a ticked item; it is taken from its current asset's collection, pointed at
        // the checked unit and added to that unit's items before both are saved.
        if (null == item || !item.isCheckbox() || null == item.getCheckedFunctionalUnit() || null == item.getAssetItem()) {
            return;
        }

        // for each conflict with checked items
        CollateralAssetItem assetItem = find(CollateralAssetItem.class, item.getAssetItem().getId());

        FunctionalUnit functionalUnit = find(FunctionalUnit.class, item.getCheckedFunctionalUnit().getId());

        if (assetItem.getAsset().getAssetItems().contains(assetItem)) {
            assetItem.getAsset().getAssetItems().remove(assetItem);
        }

        assetItem.setAsset(functionalUnit);
        functionalUnit.getAssetItems().add(assetItem);

        // Save cahnges
        save(assetItem, context);
        save(functionalUnit, context);
    }

    /**
     * No action is taken for this problem type.
     *
     * @param item
     * @param context
     */
    public void resolveConflictRevNotLinked(NotMachingItem item, MethodExecutionContext context) {
    }

    /**
     * No action is taken for this problem type.
     *
     * @param item
     * @param context
     */
    public void resolveConflictNonreg(NotMachingItem item, MethodExecutionContext context) {
    }


    /**
     * Maps each real-estate item to its real estate id, or to non_existent_ plus its database id
     * when that is missing; items of other types are ignored, and a duplicate id keeps the last
     * item seen.
     */
    private Map<String, CollateralAssetItem> getTechnicalKeysMap(FunctionalUnit fu) {
        HashMap<String, CollateralAssetItem> keys = new HashMap<String, CollateralAssetItem>();

        for (CollateralAssetItem i : fu.getAssetItems()) {
            if (i instanceof RealEstateAssetItem) {
                String realEstateID = ((RealEstateAssetItem) i).getRealEstateID();
                if (realEstateID == null) {
                    realEstateID = "non_existent_" + i.getId();
                }
                keys.put(realEstateID, i);
            }
        }
        return keys;
    }

    /**
     * Collects, across all certificates of the unit, only those real-estate items that have a real
     * estate id.
     */
    private Map<String, CollateralAssetItem> getTechnikalKeysMapOfPropertyCertificates(FunctionalUnit fu) {
        HashMap<String, CollateralAssetItem> keys = new HashMap<String, CollateralAssetItem>();

        for (PropertyCertificate certificate : fu.getPropertyCertificates())
            for (CollateralAssetItem i : certificate.getRealEstateAssetItems()) {
                if (i instanceof RealEstateAssetItem && null != ((RealEstateAssetItem) i).getRealEstateID()) {
                    keys.put(((RealEstateAssetItem) i).getRealEstateID(), i);
                }
            }
        return keys;
    }

    /**
     * Returns the real estate ids of all real estates on the unit's certificates, null ids
     * included; a null unit gives an empty set.
     */
    private Set<String> getTechnikalKeysOfPropertyCertificates(FunctionalUnit fu) {
        Set<String> result = new HashSet<String>();

        if (null == fu) {
            return result;
        }

        for (PropertyCertificate certificate : fu.getPropertyCertificates())
            for (RealEstate realEstate : certificate.getRealEstates()) {
                result.add(realEstate.getRealEstateID());
            }
        return result;
    }

    public boolean matchingFunctionalUnits(EvaluationRequest evaluationRequest, Boolean fromRegColl) {

        if (null == evaluationRequest) {
            return false;
        }

        // Flush mode COMMIT during the lookup keeps the query from flushing this transaction's
        // pending changes first; AUTO is set again right after.
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        FunctionalUnit functionUnitByAssetId = getFunctionUnitByAssetId(evaluationRequest.getAssetId());
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.AUTO);

        // A request without a temporary unit counts as matching, and an unknown Colman unit as not
        // matching.
        if (evaluationRequest.getTempFunctionalUnit() == null) {
            return true;
        }

        if (null != functionUnitByAssetId) {

            //evaluate if actual valuation on asset is active
            if (isActualisation(evaluationRequest) && CollectionUtils.isNotEmpty(runJPQLQuery("select ree.id from RealEstateEvaluation ree join ree.collateralAsset  where ree.collateralAsset = ? and ree.state = 'Active' and ree.evaluationId is not null", functionUnitByAssetId))) {
                // Reached for an actualisation whose unit already has an Active evaluation with an
                // external id, which counts as matching without comparing items.
                return true;
            }

            // Otherwise the unit manager compares the two units; the negated new-format flag is
            // unboxed here, so it must not be null.
            return functionalUnitManager.functionalUnitMatching(functionUnitByAssetId, evaluationRequest.getTempFunctionalUnit(), !evaluationRequest.getNewFormatFromREV());
        }

        return false;
    }

    /**
     * True as soon as one of the unit's asset items is a NonRegisteredREAI; a null unit gives
     * false.
     */
    private boolean hasNonRegisteredItem(FunctionalUnit functionalUnit) {
        boolean result = false;
        if (functionalUnit != null) {
            for (CollateralAssetItem i : functionalUnit.getAssetItems()) {
                if (i instanceof NonRegisteredREAI) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the distinct real estate ids of the unit's real-estate items, skipping items without
     * one.
     */
    @Override
    public Set<String> getTechnikalKeys(FunctionalUnit functionalUnit) {
        HashSet<String> keys = new HashSet<String>();
        for (CollateralAssetItem i : functionalUnit.getAssetItems()) {
            if (i instanceof RealEstateAssetItem && null != ((RealEstateAssetItem) i).getRealEstateID()) {
                keys.add(((RealEstateAssetItem) i).getRealEstateID());
            }
        }
        return keys;
    }

    /**
     * Groups real estate ids by certificate id, skipping items with no id, no certificate, an
     * outdated certificate or an unsaved one. For example items R1 and R2 on certificate 7 and R3
     * on an outdated one give {7: [R1, R2]}.
     */
    public Map<Long, Set<String>> getTechnikalKeysPerPC(FunctionalUnit functionalUnit) {
        Map<Long, Set<String>> result = new HashMap<>();
        for (CollateralAssetItem assetItem : functionalUnit.getAssetItems()) {
            if (assetItem instanceof RealEstateAssetItem && null != ((RealEstateAssetItem) assetItem).getRealEstateID()) {
                RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) assetItem;
                PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
                if (pc != null && !pc.getState().equals("outdated")) {
                    Long pcId = pc.getId();
                    if (pcId != null) {
                        Set<String> keys = result.get(pcId);
                        if (keys == null) {
                            keys = new HashSet<>();
                            result.put(pcId, keys);
                        }
                        String key = realEstateAssetItem.getRealEstateID();
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Remove unneccessary temp functionalUnit
     *
     * @param evaluationRequest
     * @param context
     */
    public void cleanEvaluationRequest(EvaluationRequest evaluationRequest, MethodExecutionContext context) {
        // Deletes the request and its temporary unit in the same dependency order as
        // processRevValuationResult: relationships are detached, items removed, certificates
        // deleted, then the unit, with flushes between the steps.
        if (null == evaluationRequest) {
            return;
        }
        logger.debug("Clean EvaluationRequest: " + evaluationRequest.getId());

        if (null != evaluationRequest.getTempFunctionalUnit()) {
            FunctionalUnit tempFunctionalUnit = evaluationRequest.getTempFunctionalUnit();

            for (RealEstateAssetItem item : FluentIterable.from(tempFunctionalUnit.getAssetItems()).filter(RealEstateAssetItem.class)) {
                // Relationships are detached on both sides, including the target real estate's
                // reverse collection, but are not deleted here explicitly.
                List<RealEstateRelationshipREAI> result = runJPQLQuery("select reai from RealEstateRelationshipREAI reai where reai.realEstateFrom = ? ", RealEstateRelationshipREAI.class, item);
                for (RealEstateRelationshipREAI relationship : result) {
                    RealEstate re = relationship.getRealEstateTo();
                    if (re != null && re.getRealEstateReaiRelTo() != null) {
                        re.getRealEstateReaiRelTo().remove(relationship);
                    }
                    relationship.setRealEstateTo(null);
                    relationship.setRealEstateFrom(null);
                }
                item.getRealEstateRelFrom().clear();
            }

            evaluationRequest.setTempFunctionalUnit(null);

            functionalUnitManager.removeRealEstateItems(tempFunctionalUnit);

            getEntityManager().flush();

            for (PropertyCertificate propertyCertificate : FluentIterable.from(tempFunctionalUnit.getPropertyCertificates()).toList()) {
                propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, context);
            }

            getEntityManager().flush();

            tempFunctionalUnit.setActualEvaluationRequest(null);
            tempFunctionalUnit.setState("invalid");

            collateralAssetManager.delete(tempFunctionalUnit, context);

            evaluationRequest.setTempFunctionalUnit(null);

            getEntityManager().flush();

        }

        // Any unit still pointing at the request as its actual request is unlinked and saved
        // before the request is deleted.
        for (FunctionalUnit functionalUnit : runJPQLQuery("select f from FunctionalUnit f where f.actualEvaluationRequest.id = ?", FunctionalUnit.class, evaluationRequest.getId())) {
            functionalUnit.setActualEvaluationRequest(null);
            super.save(functionalUnit, context);
        }

        delete(evaluationRequest, context);
    }

    /**
     * Copies the SpzResult fields onto the evaluation, translating the currency through the CDM
     * code table mapping, then sets haircut and external id and saves.
     */
    private void mapForVFE(EvaluationRequest evaluationRequest, RealEstateEvaluation evaluation) {
        boolean alsoSupervisionLiquidation = evaluationRequest.getSupervision() != null && evaluationRequest.getSupervision().getLiquidationPeriod() != null;


        if (null != evaluationRequest.getSpzResult()) {
            SpzResult spzResult = evaluationRequest.getSpzResult();
            evaluation.setEvaluationType(spzResult.getEvaluationType());
            evaluation.setAppraisalMethod(spzResult.getAppraisalMethod());
            evaluation.setBaseValue(spzResult.getBaseValue());
            evaluation.setEvaluationCurrency(codeTableMapManager.getMappedCodeValue(CodeTableMapSystem.CDM, evaluation, "evaluationCurrency", spzResult.getEvaluationCurrency()));
            evaluation.setEvaluationReason(spzResult.getEvaluationReason());
            evaluation.setExpertId(spzResult.getExpertId());
            evaluation.setEvaluationFinishedDate(spzResult.getEvaluationFinishedDate());
            evaluation.setEvaluationOrderedDate(spzResult.getEvaluationOrderedDate());
            evaluation.setFutureStandardPrice(spzResult.getFutureStandardPrice());
            evaluation.setReproductivePrice(spzResult.getReproductivePrice());
            evaluation.setEvaluationUniqueCode(spzResult.getEvaluationUniqueCode());
            evaluation.setExpertUserName(spzResult.getExpertUserName());
            evaluation.setEvaluationNote(null);
            evaluation.setLiquidationPeriod(spzResult.getLiquidationPeriod());
            // With a Colman unit, the result's rental income replaces the current value only when
            // present, and the previous income is taken from the unit.
            if (evaluationRequest.getFunctionalUnit() != null) {
                if (spzResult.getAnnualRentalIncome() != null) {
                    evaluation.setAnnualRentalIncomeCZK(spzResult.getAnnualRentalIncome());
                }
                evaluation.setPreviousAnnualRentalIncomeCZK(evaluationRequest.getFunctionalUnit().getAnnualRentalIncomeCZK());
                // When later valid non-H valuations exist, the chain of previous incomes is
                // re-threaded: this evaluation takes over the later one's previous income, and the
                // later one now points to this income. For example a later valuation with previous
                // 100 and a new one with 120 give new previous 100 and later previous 120.
                if (evaluation.getEvaluationFinishedDate() != null) {
                    Set<RealEstateEvaluation> nextValidNonHs = valuationManager.getNextValidNonHValuations(evaluationRequest.getFunctionalUnit(), evaluation.getEvaluationFinishedDate());
                    if (nextValidNonHs != null) {
                        for (RealEstateEvaluation nextEvaluation : nextValidNonHs) {
                            if (nextEvaluation.getEvaluationFinishedDate() != null && nextEvaluation.getEvaluationFinishedDate().after(evaluation.getEvaluationFinishedDate())) {
                                evaluation.setPreviousAnnualRentalIncomeCZK(nextEvaluation.getPreviousAnnualRentalIncomeCZK());
                                nextEvaluation.setPreviousAnnualRentalIncomeCZK(evaluation.getAnnualRentalIncomeCZK());
                                save(nextEvaluation, MethodExecutionContextTreadLocal.get());
                            }
                        }
                    }
                }
            }

        }


        // A haircut is kept only for type H, taken from the unit's actual haircut, and cleared for
        // every other type.
        if (null != evaluationRequest.getFunctionalUnit() && "H".equals(evaluation.getEvaluationType())) {
            evaluation.setHaircutValue(evaluationRequest.getFunctionalUnit().getActualHaircut());
        } else {
            evaluation.setHaircutValue(null);
        }

        if (evaluationRequest.getEvaluationId() != null) {
            evaluation.setEvaluationId(new BigDecimal(evaluationRequest.getEvaluationId()));
        }

        // Supervision-only fields are cleared, so an evaluation built from an SpzResult carries no
        // supervisor and no non-contractual expert.
        evaluation.setEvaluationNote(null);
        evaluation.setSupervisorUserName(null);
        evaluation.setNonContractualExpert(null);

        save(evaluation, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Copies the Supervision fields onto the evaluation, with the same haircut and external-id
     * rules as mapForVFE, then changes the evaluator and saves.
     */
    private void mapForVFS(EvaluationRequest evaluationRequest, RealEstateEvaluation evaluation) {
        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();

        if (null != evaluationRequest.getSupervision()) {
            Supervision supervision = evaluationRequest.getSupervision();
            evaluation.setEvaluationType(supervision.getEvaluationType());
            evaluation.setAppraisalMethod(supervision.getAppraisalMethod());
            evaluation.setBaseValue(supervision.getBaseValue());
            // The currency is mapped only when the supervision has one, so an existing evaluation
            // keeps its currency otherwise.
            if (null != supervision.getEvaluationCurrency()) {
                evaluation.setEvaluationCurrency(codeTableMapManager.getMappedCodeValue(CodeTableMapSystem.CDM, evaluation, "evaluationCurrency", supervision.getEvaluationCurrency()));
            }
            evaluation.setEvaluationFinishedDate(supervision.getEvaluationFinishedDate());
            evaluation.setEvaluationOrderedDate(supervision.getEvaluationOrderedDate());
            evaluation.setFutureStandardPrice(supervision.getFutureStandardPrice());
            evaluation.setReproductivePrice(supervision.getReproductivePrice());
            evaluation.setExpertUserName(supervision.getExpertUserName());
            evaluation.setSupervisorUserName(supervision.getSupervisorUserName());
            evaluation.setLiquidationPeriod(supervision.getLiquidationPeriod());

            // The non-contractual expert is moved from the supervision to the evaluation: it is
            // removed from the supervision, linked both ways to the evaluation, and both the
            // supervision and the expert are saved.
            if (null != supervision.getNonContractualExpert()) {
                NonContractualExpert nonContractualExpert = supervision.getNonContractualExpert();
                supervision.setNonContractualExpert(null);

                evaluation.setNonContractualExpert(nonContractualExpert);
                nonContractualExpert.setNonContractualExpertEvaluation(evaluation);

                save(supervision, context);
                save(nonContractualExpert, context);
            }
        }

        if (null != evaluationRequest.getFunctionalUnit() && "H".equals(evaluation.getEvaluationType())) {
            evaluation.setHaircutValue(evaluationRequest.getFunctionalUnit().getActualHaircut());
        } else {
            evaluation.setHaircutValue(null);
        }

        if (evaluationRequest.getEvaluationId() != null) {
            evaluation.setEvaluationId(new BigDecimal(evaluationRequest.getEvaluationId()));
        }
        // SpzResult-only fields are cleared, so a supervision evaluation has no reason, note or
        // unique code.
        evaluation.setEvaluationReason(null);
        evaluation.setEvaluationNote(null);
        evaluation.setEvaluationUniqueCode(null);

        valuationManager.modifyEvaluator(evaluation, false);

        save(evaluation, context);
    }

    @Override
    public FunctionalUnit findFunctionalUnitWithAssetId(String assetId) {
        return runJPQLQueryWithSingleResult("SELECT c FROM FunctionalUnit c WHERE c.assetId = ?", FunctionalUnit.class, assetId);
    }

    /**
     * Returns the unit's current actual request if there is one, null when create is false, and
     * otherwise a new new-format request with an empty state, saved and linked both ways to the
     * unit. create is unboxed and must not be null; a NoResultException is logged and whatever was
     * built so far is returned.
     */
    @Override
    public EvaluationRequest findOrCreateEvaluation(FunctionalUnit functionalUnit, MethodExecutionContext context, Boolean create) {
        EvaluationRequest request = null;
        try {
            if (functionalUnit == null) {
                return null;
            }

            if (null != functionalUnit.getActualEvaluationRequest()) {
                request = functionalUnit.getActualEvaluationRequest();
                return request;
            }

            if (!create) {
                return null;
            }

            request = new EvaluationRequest();

            EntityUtil.setBaseFields(request);
            request.setNewFormatFromREV(true);
            request.setEvaluationState(null);
            request.setFunctionalUnit(functionalUnit);
            save(request, context);

            functionalUnit.setActualEvaluationRequest(request);
            save(functionalUnit, context);

        } catch (NoResultException e) {
            logger.error(e.getMessage(), e);
        }
        return request;
    }

    public EvaluationRequest findEvaluationRequest(Long id) {
        return find(EvaluationRequest.class, id);
    }

    /**
     * A null asset id gives null; a NoResultException from the lookup is logged and null returned.
     */
    @Override
    public FunctionalUnit getFunctionUnitByAssetId(String assetId) {
        FunctionalUnit result = null;
        if (null == assetId) {
            return null;
        }
        try {
            result = runJPQLQueryWithSingleResult("SELECT c FROM FunctionalUnit c WHERE c.assetId = ?", FunctionalUnit.class, assetId);
        } catch (NoResultException e) {
            logger.error("Functional Unit not found with assetId = " + assetId);
        }
        return result;
    }

    /**
     * distinct folds the duplicate root rows that the fetch joins can produce into one request.
     */
    public EvaluationRequest getRequestById(Long requestId) {
        //join fetching the related entities in one query
        return runJPQLQueryWithSingleResult("select distinct r from EvaluationRequest r left join fetch r.supervision left join fetch r.spzResult left join fetch r.tempFunctionalUnit left join fetch r.functionalUnit where r.id = ?", EvaluationRequest.class, requestId);
    }

    public FunctionalUnit findEager(Long id) {
        FunctionalUnit fu = runJPQLQueryWithSingleResult("select f from FunctionalUnit f left join fetch f.actualEvaluationRequest a where f.id = ?", FunctionalUnit.class, id);
        if (fu != null) {
            if (fu.getActualEvaluationRequest() != null) {
                // The supervision is read and written back onto the request, which touches that
                // association before the unit is returned.
                fu.getActualEvaluationRequest().setSupervision(fu.getActualEvaluationRequest().getSupervision());
            }
        }
        return fu;
    }

    /**
     * call evaluation service call on REV side and save or update data from REV
     *
     * @param evaluationRequest
     * @param context
     */
    private EvaluationRequest updateEvaluationRequestObjects(EvaluationRequest evaluationRequest, MethodExecutionContext context, Long inboundCallsLogId) {
        // The request must carry an external evaluation id; without one an
        // IllegalArgumentException is thrown before any service call.
        if (null == evaluationRequest.getEvaluationId()) {
            throw new IllegalArgumentException("EvaluationId requied!");
        }

        // Fetches the full result from the service; a null response returns null and leaves every
        // entity untouched.
        GetEvaluationResultResponse evaluationResultResponse = reEvaluationSteeringServiceWrapper.getEvaluationResult(evaluationRequest.getEvaluationId(), inboundCallsLogId);
        EvaluationRequest importedEvaluationRequest = null;

        if (null != evaluationResultResponse) {
            ModelConversationHandler converter = ModelConversationHandler.getInstance();

            // The converter turns the response into a list of entities, and the first
            // EvaluationRequest in it becomes the imported request.
            List<?> entityList = converter.convert(evaluationResultResponse, List.class);

            for (Object i : entityList) {
                if (i instanceof EvaluationRequest) {
                    importedEvaluationRequest = (EvaluationRequest) i;
                    break;
                }
            }

            // A new-format response, one with at least one ownership certificate on its unit, gets
            // disallowed appraisal methods replaced by the subtype default before mapping.
            if (isNewFormatFromREV(evaluationResultResponse) && evaluationRequest.getFunctionalUnit() != null) {
                setAppraisalMethod(importedEvaluationRequest, evaluationRequest.getFunctionalUnit().getCollateralTypeSettings(), context);
            }

            if (null != importedEvaluationRequest) {
                // The imported request takes over the old one's unit link, with the unit reloaded
                // together with its certificates, its acceptable evaluation, asset id, state,
                // creator and create time, while its own state becomes CREATED.
                if (null != evaluationRequest.getFunctionalUnit()) {
                    FunctionalUnit functionalUnit = functionalUnitManager.findFunctionalUnitWithPC(evaluationRequest.getFunctionalUnit().getId());
                    functionalUnit.setActualEvaluationRequest(importedEvaluationRequest);

                    evaluationRequest.setFunctionalUnit(null);
                    importedEvaluationRequest.setFunctionalUnit(functionalUnit);
                    save(functionalUnit, context);
                }

                if (null != evaluationRequest.getAcceptableEvaluation()) {
                    Evaluation acceptableEvaluation = evaluationRequest.getAcceptableEvaluation();
                    evaluationRequest.setAcceptableEvaluation(null);

                    acceptableEvaluation.setEvaluationRequest(importedEvaluationRequest);
                    importedEvaluationRequest.setAcceptableEvaluation(acceptableEvaluation);

                    save(acceptableEvaluation, context);
                }

                importedEvaluationRequest.setAssetId(evaluationRequest.getAssetId());
                importedEvaluationRequest.setEvaluationState(evaluationRequest.getEvaluationState());
                importedEvaluationRequest.setState("CREATED");

                importedEvaluationRequest.setCreatedBy(evaluationRequest.getCreatedBy());
                importedEvaluationRequest.setCreateTime(evaluationRequest.getCreateTime());

                save(evaluationRequest, context);
                save(importedEvaluationRequest, context);

                // Flushed before the old temporary unit and the old request are deleted, so the
                // new links are written first.
                getEntityManager().flush();

                if (null != evaluationRequest.getTempFunctionalUnit()) {
                    FunctionalUnit tempFunctionalUnit = evaluationRequest.getTempFunctionalUnit();
                    if (tempFunctionalUnit.getId() != null) {
                        tempFunctionalUnit = runJPQLQueryWithSingleResult("select fu from FunctionalUnit fu left join fetch fu.propertyCertificates where fu.id = ?", tempFunctionalUnit.getId());
                    }
                    tempFunctionalUnit.setActualEvaluationRequest(null);
                    tempFunctionalUnit.setState("invalid");

                    collateralAssetManager.delete(tempFunctionalUnit, context);

                    evaluationRequest.setTempFunctionalUnit(null);
                }

                delete(evaluationRequest, context);
                // Certificate documents on the imported temporary unit get their metadata
                // refreshed after the old request is gone.
                updatePcDocuments(importedEvaluationRequest.getTempFunctionalUnit());
            }

            return importedEvaluationRequest;
        }

        return importedEvaluationRequest;
    }

    /**
     * Treats a response as new-format when its unit has a non-empty ownership certificate list.
     */
    private boolean isNewFormatFromREV(GetEvaluationResultResponse response) {
        return response.getFunctionalUnit() != null && response.getFunctionalUnit().getOwnershipCertificates() != null
                && CollectionUtils.isNotEmpty(response.getFunctionalUnit().getOwnershipCertificates().getOwnershipCertificate());
    }

    /**
     * Each part keeps its appraisal method when the subtype allows it, and otherwise gets the
     * subtype default and is saved; a null request or null settings do nothing.
     */
    private void setAppraisalMethod(EvaluationRequest evaluationRequest, CollateralSubtypeSettings subtypeSettings, MethodExecutionContext executionContext) {
        if (evaluationRequest == null || subtypeSettings == null) {
            return;
        }

        CollateralSubtypeSettingsManager subtypeSettingsManager = EJBHelper.getInstance().getEjb(CollateralSubtypeSettingsManager.class);
        SpzResult spzResult = evaluationRequest.getSpzResult();
        Supervision supervision = evaluationRequest.getSupervision();
        if (spzResult != null) {
            if (!subtypeSettingsManager.isAllowedAppraisalMethod(spzResult.getAppraisalMethod(), subtypeSettings)) {
                spzResult.setAppraisalMethod(subtypeSettingsManager.getDefaultAppraisalMethod(subtypeSettings));
                save(spzResult, executionContext);
            }
        }
        if (supervision != null) {
            if (!subtypeSettingsManager.isAllowedAppraisalMethod(supervision.getAppraisalMethod(), subtypeSettings)) {
                supervision.setAppraisalMethod(subtypeSettingsManager.getDefaultAppraisalMethod(subtypeSettings));
                save(supervision, executionContext);
            }
        }
    }

    /**
     * A ValidationException for one document is logged as a warning so the remaining certificates
     * are still processed.
     */
    private void updatePcDocuments(FunctionalUnit functionalUnit) {
        if (functionalUnit == null || functionalUnit.getPropertyCertificates() == null) {
            return;
        }
        CSDocumentManager documentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
        for (PropertyCertificate pc : functionalUnit.getPropertyCertificates()) {
            if (pc != null && pc.getDocument() != null) {
                try {
                    documentManager.updateColmanDocumentMetadata(pc.getDocument());
                } catch (ValidationException e) {
                    logger.warn("CANNOT_GET_LV_DOCUMENT - " + e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Uses the thread-local context and skips the warning check.
     */
    public void acceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items) {
        this.acceptValuationMerge(evaluationRequest, items, MethodExecutionContextTreadLocal.get(), false);
    }

    /**
     * Uses the thread-local context and skips the warning check.
     */
    public void autoAcceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items) {
        this.autoAcceptValuationMerge(evaluationRequest, items, MethodExecutionContextTreadLocal.get(), false);
    }

    /**
     * Merges every item, but unlike acceptValuationMerge it neither creates evaluations nor cleans
     * up the request; withWarning is unboxed and must not be null.
     */
    public void autoAcceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items, MethodExecutionContext executionContext, Boolean withWarning) {
        if (null != items && !items.isEmpty()) {
            for (NotMachingItem item : items) {
                mergeFunctionalUnit(item, executionContext);
            }
        }

        if (withWarning) {
            checkItems(evaluationRequest, executionContext);
        }
    }

    /**
     * Manual accept: items are merged, the warning check optionally runs, then the request is read
     * again, turned into evaluations and cleaned up. A request without an id raises BaseException
     * only after the merge has run.
     */
    @Override
    public void acceptValuationMerge(EvaluationRequest evaluationRequest, List<NotMachingItem> items, MethodExecutionContext executionContext, Boolean withWarning) {
        if (null != items && !items.isEmpty()) {
            for (NotMachingItem item : items) {
                mergeFunctionalUnit(item, executionContext);
            }
        }

        if (withWarning) {
            checkItems(evaluationRequest, executionContext);
        }

        if (null != evaluationRequest && null != evaluationRequest.getId()) {
            EvaluationRequest evaluationRequestDb = find(EvaluationRequest.class, evaluationRequest.getId());
            requestToEvaluation(evaluationRequestDb, executionContext);
            cleanEvaluationRequest(evaluationRequestDb, executionContext);
        } else {
            throw new BaseException("Evaluation request is null!");
        }
    }

    /**
     * Passes when the unit has at least one item that is not a PlannedLot, NonExistentBuildingREAI
     * or NonExistentBuildingUnitREAI.
     */
    private void checkItems(EvaluationRequest evaluationRequest, MethodExecutionContext executionContext) {
        FunctionalUnit functionalUnit = getFunctionUnitByAssetId(evaluationRequest.getAssetId());
        List<CollateralAssetItem> items = collateralAssetItemManager.findCollateralsAssetItemsForCollateralAsset(functionalUnit);
        boolean ok = false;
        findItem:
        if (CollectionUtils.isNotEmpty(items)) {
            for (CollateralAssetItem collateralAssetItem : items) {
                CollateralAssetItem item = CollateralAssetBatchHelper.getImplementation(collateralAssetItem);
                if (item instanceof PlannedLot || item instanceof NonExistentBuildingREAI || item instanceof NonExistentBuildingUnitREAI) {
                    continue;
                } else {
                    ok = true;
                    break findItem;
                }
            }
        }
        // An empty item list also fails; unless the warning was accepted inside a transition
        // context, a ValidationException with the acceptEvaluationWarning key is thrown. A null
        // list skips the check.
        if (!ok && items != null) {
            if (executionContext.getTransitionExecutionContext() != null && executionContext.isWarningAccepted("cscollateral/acceptEvaluationWarning")) {
                return;
            }
            throw new ValidationException("cscollateral/acceptEvaluationWarning", true);
        }
    }


    /**
     * Only COLMAN_NOT_PRESENT, REV_LINKED and REV_NONREG change data; NONE and REV_NOT_LINKED fall
     * to the default branch.
     */
    private void mergeFunctionalUnit(NotMachingItem item, MethodExecutionContext context) {
        if (null == item || null == item.getCheckedFunctionalUnit() || null == item.getCheckedFunctionalUnit().getId()) {
            return;
        }

        logger.debug("Item merge: " + item.toString());

        RealEstateAssetItem assetItem;
        FunctionalUnit functionalUnit;
        String ownershipCertificateNumber;
        CollateralAsset oldAsset;

        switch (item.getProblem()) {

            case COLMAN_NOT_PRESENT:

                if (null == item.getCheckedFunctionalUnit() || null == item.getCheckedFunctionalUnit().getId() || null == item.getAssetItem()) {
                    return;
                }

                functionalUnit = find(FunctionalUnit.class, item.getCheckedFunctionalUnit().getId());
                if (null == functionalUnit) {
                    return;
                }

                CollateralAssetItem collateralAssetItem = item.getAssetItem();
                // The item is reloaded and must be a RealEstateAssetItem; it is disconnected from
                // its relations, removed from the unit, saved and flushed, and then deleted if it
                // still exists.
                CollateralAssetItem assetItem1 = find(CollateralAssetItem.class, collateralAssetItem.getId());
                // detach REAI from relations
                collateralAssetItemManager.disconnectRealEstateItem((RealEstateAssetItem) assetItem1);

                functionalUnit.getAssetItems().remove(assetItem1);
                assetItem1.setAsset(null);

                save(assetItem1, context);
                save(functionalUnit, context);

                getEntityManager().flush();

                assetItem1 = find(CollateralAssetItem.class, assetItem1.getId());
                if (assetItem1 != null) {
                    delete(assetItem1, context);
                }

                break;
            case REV_LINKED:
            case REV_NONREG:

                if (null == item.getCheckedFunctionalUnit() || null == item.getCheckedFunctionalUnit().getId() || null == item.getAssetItem()) {
                    return;
                }

                functionalUnit = find(FunctionalUnit.class, item.getCheckedFunctionalUnit().getId());
                if (null == functionalUnit) {
                    return;
                }


                // The item is merged into the persistence context, and its old asset must be a
                // FunctionalUnit; the item is taken off that unit, keeping the number of the
                // certificate it sat under.
                assetItem = merge((RealEstateAssetItem) item.getAssetItem());
                oldAsset = assetItem.getAsset();


                //move REAI to new FU
                ownershipCertificateNumber = removeAssetItem((FunctionalUnit) oldAsset, assetItem);

                // The removal is saved and flushed before the item is added to the target unit,
                // which attaches it to the certificate with the same number; the pledger is then
                // set again for the moved item.
                assetItem.setAsset(null);

                save(assetItem, context);
                save(oldAsset, context);

                getEntityManager().flush();

                addAssetItem(functionalUnit, assetItem, ownershipCertificateNumber);

                save(assetItem, context);
                save(functionalUnit, context);

                realEstatePledgerManager.setPledger(assetItem);

                break;
            default:
                break;
        }

    }

    public void acceptValuationCancel() {

    }

    /**
     * Only unlinks the request from its unit on both sides and saves both; the request itself is
     * kept.
     */
    public void acceptValuationSupervision(EvaluationRequest request) {
        FunctionalUnit functionalUnit = request.getFunctionalUnit();
        functionalUnit.setActualEvaluationRequest(null);
        request.setFunctionalUnit(null);

        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
        save(request, context);
        save(functionalUnit, context);
    }

    /**
     * Removes the item from the first certificate of the unit that contains it and returns that
     * certificate's number, or null when no certificate holds it.
     */
    private String removeAssetItem(FunctionalUnit functionalUnit, CollateralAssetItem assetItem) {
        String ownershipCertificateNumber = null;

        if (assetItem instanceof RealEstateAssetItem && CollectionUtils.isNotEmpty(functionalUnit.getPropertyCertificates())) {
            for (PropertyCertificate pc : functionalUnit.getPropertyCertificates()) {
                if (CollectionUtils.isNotEmpty(pc.getRealEstateAssetItems()) && pc.getRealEstateAssetItems().contains(assetItem)) {
                    pc.getRealEstateAssetItems().remove(assetItem);
                    ownershipCertificateNumber = pc.getOwnershipCertificateNumber();
                    break;
                }
            }
        }

        return ownershipCertificateNumber;
    }


    /**
     * Adds the item to the unit and links it to the first certificate whose number equals the
     * given one; without a number or a match, the item's certificate reference is left unchanged.
     */
    private void addAssetItem(FunctionalUnit functionalUnit, CollateralAssetItem assetItem, String ownershipCertificateNumber) {
        assetItem.setAsset(functionalUnit);
        functionalUnit.getAssetItems().add(assetItem);

        if (ownershipCertificateNumber != null && assetItem instanceof RealEstateAssetItem && CollectionUtils.isNotEmpty(functionalUnit.getPropertyCertificates())) {
            for (PropertyCertificate pc : functionalUnit.getPropertyCertificates()) {
                if (ownershipCertificateNumber.compareTo(pc.getOwnershipCertificateNumber()) == 0) {
                    ((RealEstateAssetItem) assetItem).setPropertyCertificate(pc);
                    break;
                }
            }
        }
    }


    /**
     * True when none of the asset's collaterals is in state activated; collaterals in other states
     * do not count.
     */
    private boolean onlyNonActiveCollsOnAsset(EvaluationRequest evaluationRequest) {
        String jpql = "select count(collateral) from CollateralAsset asset inner join asset.collaterals collateral " +
                "where asset.assetId = ? and collateral.state = ?";

        Integer activatedCollCount = new Integer(runJPQLQuery(jpql, evaluationRequest.getAssetId(), "activated").get(0).toString());
        return activatedCollCount.intValue() == 0;
    }

    /**
     * Sets WMP, fires notification 1326 for the request's unit with the request as an attribute,
     * then saves the request.
     */
    private void sendNotifOnCantAutoAcceptValuation(EvaluationRequest evaluationRequest, MethodExecutionContext context) {
        evaluationRequest.setEvaluationState(EvaluationRequestState.WMP.toString());

        Map<String, Object> customAttrs = new HashMap<String, Object>();
        customAttrs.put("evaluationRequest", evaluationRequest);

        notificationManager.fireNotification("1326", evaluationRequest.getFunctionalUnit(), customAttrs, context);
        save(evaluationRequest, context);
    }

    /**
     * True when the evaluation's asset exists and has an actual evaluation request.
     */
    public boolean hasEvaluationRequestOnItsFU(Long realEstateEvaluationId) {
        String findFUjpql = "select fu from RealEstateEvaluation valuation inner join valuation.collateralAsset fu where valuation.id = ?";
        CollateralAsset fuAsset = runJPQLQueryWithSingleResult(findFUjpql, CollateralAsset.class, realEstateEvaluationId);

        if (fuAsset != null) {
            String findEvalReqJpql = "select evalRequest from FunctionalUnit fu inner join fu.actualEvaluationRequest evalRequest where fu.id = ?";
            EvaluationRequest evaluationRequest = runJPQLQueryWithSingleResult(findEvalReqJpql, EvaluationRequest.class, fuAsset.getId());
            return evaluationRequest != null;
        } else
            return false;
    }

    /**
     * Link RE Valuation - send new evaluation to REV
     *
     * @param evaluation
     */
    public void linkREValuation(Evaluation evaluation) {
        // The argument must be a RealEstateEvaluation; only one with an external id is sent, under
        // the asset id of the unit resolved from its id.
        if (((RealEstateEvaluation) evaluation).getEvaluationId() != null) {
            // link
            FunctionalUnit fu = valuationManager.getREValuationFU(evaluation.getId());
            reEvaluationSteeringServiceWrapper.linkREValuation(fu.getAssetId(), Lists.newArrayList(evaluation));
        }
    }

    /**
     * Link RE Valuation
     *
     * @param evaluationId, assetId
     */
    @Override
    public void linkREValuation(String evaluationId, String assetId, Long inboundCallsLogId) {
        // Blank arguments are ignored, and a non-numeric evaluation id is logged and nothing is
        // sent.
        if ((StringUtils.isEmpty(evaluationId)) || (StringUtils.isEmpty(assetId))) {
            return;
        }
        Long evalId = null;
        try {
            evalId = Long.parseLong(evaluationId);
        } catch (NumberFormatException e) {
            logger.error("evaluationId is not in proper format (long): " + evaluationId);
        }
        if (evalId != null)
            reEvaluationSteeringServiceWrapper.linkREValuation(assetId, evalId, inboundCallsLogId);
    }

    /**
     * Fills a unit that has no items from the temporary unit: its certificates get their items, a
     * copy of the temporary unit is emptied of items, certificates are synchronised, the held
     * items linked to the unit, then owners synchronised, whose result decides matching. A
     * temporary unit without certificates counts as not matching.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void buildFUWithoutItemsSynchronizaion(EvaluationRequest evaluationRequest, MethodExecutionContext context) throws Exception {
        FunctionalUnitWithoutItemsSyncHelper helper = new FunctionalUnitWithoutItemsSyncHelper(getCrudManager(), realEstatePledgerManager, descriptionManager, propertyCertificateManager,
                collateralAssetManager, context);

        FunctionalUnit functionalUnitInColman = helper.unproxy(evaluationRequest.getFunctionalUnit());
        boolean matching = true;

        if (CollectionUtils.isEmpty(evaluationRequest.getTempFunctionalUnit().getPropertyCertificates())) {
            matching = false;
        } else {
            helper.addAssetItemsToPropertyCertificates(evaluationRequest.getTempFunctionalUnit());

            FunctionalUnit clonedFunctionalUnit = helper.copyFunctionalUnit(evaluationRequest.getTempFunctionalUnit());
            Set<CollateralAssetItem> assetItems = new HashSet();
            assetItems.addAll(clonedFunctionalUnit.getAssetItems());
            clonedFunctionalUnit.getAssetItems().clear();

            helper.synchronizePropertyCertificates(functionalUnitInColman, clonedFunctionalUnit, assetItems);

            helper.linkRealEstateAssetItems(functionalUnitInColman, assetItems);

            matching = helper.synchronizeOwners(functionalUnitInColman, clonedFunctionalUnit);
        }//else in tempFU there are no pcs

        // The address is filled from the unit's own certificates and the unit saved whether or not
        // the units match.
        updateAddressData(functionalUnitInColman, evaluationRequest.getTempFunctionalUnit(), true, false);
        save(functionalUnitInColman, context);

        if (matching) {
            return;
        }

        // When not matching, a request explicitly not ready throws BaseException, which
        // processRevValuationResult turns into NotMatchingFunctionalUnitsException; otherwise the
        // request is flagged WMP with a notification.
        if (Boolean.FALSE.equals(evaluationRequest.getReady())) {
            logger.warn("REV and Colman functional units are not matched");
            throw new BaseException("REV and Colman functional units are not matched");
        } else {
            sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
        }
    }

    /**
     * Reconciles a unit that already has items: certificates get their items, technical keys are
     * assigned, and certificates categorised and synchronised. The non-matching outcome is handled
     * as in the without-items builder.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void buildFUWithItemsSynchronizaion(EvaluationRequest evaluationRequest, MethodExecutionContext context) throws Exception {
        FunctionalUnitWithItemsSyncHelper helper = new FunctionalUnitWithItemsSyncHelper(getCrudManager(), realEstatePledgerManager, descriptionManager, propertyCertificateManager,
                collateralAssetManager, context);
        FunctionalUnit functionalUnitInColman = helper.unproxy(evaluationRequest.getFunctionalUnit());
        boolean matching = true;

        if (CollectionUtils.isEmpty(evaluationRequest.getTempFunctionalUnit().getPropertyCertificates())) {
            matching = false;
        } else {
            helper.addAssetItemsToPropertyCertificates(evaluationRequest.getTempFunctionalUnit());

            helper.assignTechnicalKeys(evaluationRequest.getTempFunctionalUnit());

            helper.categorisePropertyCertificates(functionalUnitInColman, evaluationRequest.getTempFunctionalUnit());

            FunctionalUnit clonedFunctionalUnit = helper.copyFunctionalUnit(evaluationRequest.getTempFunctionalUnit());

            helper.synchronizePropertyCertificates(functionalUnitInColman, clonedFunctionalUnit);

            // Matching starts from whether the non-root items agree; it is forced false when REAI
            // synchronisation fails, or when the full item sets differ or the same REAI sits on an
            // older certificate linked to an older one.
            matching = helper.containsSameRealEstateAssetItems(helper.getNonRootRealEstateAssetItems(functionalUnitInColman.getAssetItems()), helper.getNonRootRealEstateAssetItems(evaluationRequest.getTempFunctionalUnit().getAssetItems()));

            if (!helper.synchronizeREAIs(functionalUnitInColman, evaluationRequest.getTempFunctionalUnit())) {
                matching = false;
            } else if (!helper.containsSameRealEstateAssetItems(functionalUnitInColman.getAssetItems(), evaluationRequest.getTempFunctionalUnit().getAssetItems())
                    || helper.isSameREAIOnOlderPCLinkedToOlderPC(functionalUnitInColman, evaluationRequest.getTempFunctionalUnit())) {
                matching = false;
            }
        }//else in tempFU there are no pcs

        updateAddressData(functionalUnitInColman, evaluationRequest.getTempFunctionalUnit(), true, false);
        // Asset values are refreshed with a save before the final save of the unit.
        collateralAssetBatchManager.refreshAssetWithSave(functionalUnitInColman);
        save(functionalUnitInColman, context);

        if (matching) {
            return;
        }

        if (Boolean.FALSE.equals(evaluationRequest.getReady())) {
            logger.warn("REV and Colman functional units are not matched");
            throw new BaseException("REV and Colman functional units are not matched");
        } else {
            sendNotifOnCantAutoAcceptValuation(evaluationRequest, context);
        }
    }

    /**
     * True unless some real-estate valuation is Active with an external id; proxies are unwrapped
     * first so the instanceof test sees the real class.
     */
    private boolean hasNoValidValuationFromREV(FunctionalUnit unit) {
        for (Evaluation evaluation : unit.getValuations()) {

            if (evaluation instanceof HibernateProxy) {
                evaluation = ((Evaluation) ((HibernateProxy) evaluation).getHibernateLazyInitializer().getImplementation());
            }
            if (!(evaluation instanceof RealEstateEvaluation)) {
                continue;
            }

            final RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) evaluation;

            if ("Active".equals(realEstateEvaluation.getState()) && realEstateEvaluation.getEvaluationId() != null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Linking is offered only for a unit with no items and no collateral in the preactivated,
     * activated, approved or terminated state, and then only when it has no valuations or none of
     * a type listed in the excludedEvaluationsForLinkEvaluationForRSM property.
     */
    public boolean isLinkRevValuationAvailable(FunctionalUnit functionalUnit) {
        if (functionalUnit == null) {
            return false;
        }
        functionalUnit = find(FunctionalUnit.class, functionalUnit.getId());

        if (CollectionUtils.isEmpty(functionalUnit.getAssetItems())
                && !collateralAssetManager.hasCollateralWithStates(functionalUnit, new String[]{Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(), Collateral.States.APPROVED.getText(), Collateral.States.TERMINATED.getText()})) {
            Set<String> excludedEvaluationTypes = SystemPropertyUtils.getSystemPropertyValues("Evaluation", "excludedEvaluationsForLinkEvaluationForRSM");
            if (CollectionUtils.isEmpty(functionalUnit.getValuations())
                    || !functionalUnit.getValuations().stream().anyMatch(valuation -> excludedEvaluationTypes.contains(valuation.getEvaluationType()))) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }
}
