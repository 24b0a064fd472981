/*
 * Stateless EJB serving two inbound service calls: receiving a pushed evaluation state for a
 * real-estate asset, and returning an asset's functional unit data. Each public method begins a
 * bean-managed UserTransaction and delegates to a private process method. On failure it marks the
 * transaction rollback-only, and its finally block commits or rolls back through
 * handleTransaction. pushEvaluationState resolves the functional unit and an evaluation request,
 * then dispatches on the pushed state to one handler per state, each calling
 * EvaluationRequestManager; a handler asks for rollback by returning false or by throwing.
 * getREAssetData loads the functional unit, checks its property certificates, and converts it to
 * the service type.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ObjectFactory;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.evaluationRequest.EvaluationRequestState;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colmanapi.exception.CSWebServiceException;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.util.NotMatchingFunctionalUnitsException;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean-managed transactions mean the container neither starts nor ends a transaction around these
 * methods, so every public method must pair begin with handleTransaction in its finally block.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class RECollateralEvaluationServiceBean extends AbstractManager implements RECollateralEvaluationService {

	/**
	 * Shared by both public methods for one invocation at a time; only begin, setRollbackOnly,
	 * getStatus, commit and rollback are used on it.
	 */
	@Resource
	private UserTransaction userTransaction;
	@EJB
	private EvaluationRequestManager evaluationRequestManager;

	private Logger logger = LoggerFactory.getLogger(RECollateralEvaluationServiceBean.class);

	/**
	 * Must run only after userTransaction.begin, and only from the finally blocks, so it sees the
	 * rollback mark set by any catch block.
	 */
	private void handleTransaction() throws Exception {
		// rollback if the transaction was marked for rollback, commit otherwise
		if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
			try {
				// A failing rollback is logged and swallowed, so the return value or exception
				// from the try block still reaches the caller.
				userTransaction.rollback();
			} catch (Exception e1) {
				logger.error("rollback failed..", e1);
			}
		} else {
			// Unlike rollback, a failing commit throws out of the finally block and replaces
			// whatever the try block returned or threw.
			userTransaction.commit();
		}
	}

	@Override
	public PushEvaluationStateResponse pushEvaluationState(PushEvaluationStateRequest pushEvaluationStateRequest, Long inboundCallsLogId) throws Exception {
		try {
			userTransaction.begin();
			// The pair's Boolean is false only when a state handler reported failure without
			// throwing; the response is still returned to the caller.
			Pair<PushEvaluationStateResponse, Boolean> response = pushEvaluationStateProcess(pushEvaluationStateRequest, inboundCallsLogId);
			// the process failed without an exception, the response is returned but nothing is committed
			if (Boolean.FALSE.equals(response.getSecond())) {
				userTransaction.setRollbackOnly();
			}
			return response.getFirst();
		} catch (CSWebServiceException ex) {
			userTransaction.setRollbackOnly();
			throw ex;
		} catch (NotMatchingFunctionalUnitsException ex) {
			userTransaction.setRollbackOnly();
			throw ex;
		} catch (ValidationException ex) {
			userTransaction.setRollbackOnly();
			throw ex;
		} catch (BaseException ex) {
			logger.error("pushEvaluationState failed.", ex);
			// A fresh response is built, so any status already written by the process method is
			// discarded; here the error goes on the response itself rather than on its status.
			PushEvaluationStateResponse response = new ObjectFactory().createPushEvaluationStateResponse();
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.ASSET_FINDING_ERROR, pushEvaluationStateRequest.getAssetId(), response);
			userTransaction.setRollbackOnly();
			return response;
		} catch (Exception ex) {
			userTransaction.setRollbackOnly();
			// Any other exception, including an unknown state from the valueOf call, reaches the
			// caller wrapped in a BaseException.
			throw new BaseException(ex);
		} finally {
			// vsszonte commit/rollback
			handleTransaction();
		}
	}

	@Override
	public GetREAssetDataResponse getREAssetData(GetREAssetDataRequest getREAssetDataRequest) throws Exception {

		try {
			userTransaction.begin();
			// The response is returned with a commit even when it carries an error status, because
			// getREAssetDataProcess reports problems only through the status.
			return getREAssetDataProcess(getREAssetDataRequest);
		} catch (BaseException ex) {
			logger.error("getREAssetData failed.", ex);
			GetREAssetDataResponse response = new ObjectFactory().createGetREAssetDataResponse();
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.ASSET_FINDING_ERROR, getREAssetDataRequest.getAssetId(), response);
			userTransaction.setRollbackOnly();
			return response;
		} catch (Exception ex) {
			userTransaction.setRollbackOnly();
			throw new BaseException(ex);
		} finally {
			// vsszonte commit/rollback
			handleTransaction();
		}
	}

	/**
	 * Processes the pushed evaluation state.
	 * 
	 * @param request
	 * @param inboundCallsLogId
	 *            , messagelogbeli id.
	 * @return the response and false if the transaction has to be rolled back
	 * @throws Exception
	 */
	private Pair<PushEvaluationStateResponse, Boolean> pushEvaluationStateProcess(final PushEvaluationStateRequest request, final Long inboundCallsLogId) throws Exception {

		// The execution context comes from a thread-local and is handed to every manager call
		// below.
		final MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		// The status starts as OK; handlers and checks overwrite it with ERR or WRN.
		PushEvaluationStateResponse response = new ObjectFactory().createPushEvaluationStateResponse();
		Status status = new Status();
		status.setResult(CSServiceResult.OK);
		response.setStatus(status);

		logger.debug("Evaluation arrived state: " + request.getState() + " assetId: " + request.getAssetId() + " evaluationId: " + request.getEvaluationId());

		// valueOf needs the state's value string to match an EvaluationRequestState constant name
		// exactly; otherwise it throws and the call is rolled back.
		EvaluationRequestState requestState = EvaluationRequestState.valueOf(request.getState().value());
		// An empty asset id skips the lookup and leaves functionalUnit null, which the next check
		// rejects.
		FunctionalUnit functionalUnit = StringUtils.isEmpty(request.getAssetId()) ? null : evaluationRequestManager.findFunctionalUnitWithAssetId(request.getAssetId());
		
		// These early error returns carry true, so the transaction commits; nothing has been
		// changed at this point.
		if ((functionalUnit == null) || (request.getAssetId() == null)) {
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.NON_EXISTENT_ASSET_ID, request.getAssetId(), response.getStatus());
			return new Pair<>(response, true);
		}
		if (request.getEvaluationId() == null) {
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.NON_EXISTENT_EVALUATION_ID, null, response.getStatus());
			return new Pair<>(response, true);
		}
		// cancelling states never create a new evaluation request
		boolean createNewRequest = !requestState.equals(EvaluationRequestState.CAN) && !requestState.equals(EvaluationRequestState.REM) && !requestState.equals(EvaluationRequestState.SKIP);
		// With createNewRequest false, a null result is allowed, and the CAN, REM and SKIP
		// handlers accept a null request.
		EvaluationRequest evaluationRequest = evaluationRequestManager.findOrCreateEvaluation(functionalUnit, context, createNewRequest);
		// Example: a VFE push for an asset with no request, where creation yields null, ends here
		// with PUSH_EVALUATION_ERROR; as a result, the VFE, VFS and ERE handlers always receive a
		// non-null request.
		if (evaluationRequest == null && createNewRequest) {
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.PUSH_EVALUATION_ERROR, request.getAssetId(), response.getStatus());
			response.getStatus().setResult(CSServiceResult.ERR);
			return new Pair<>(response, true);
		}
		if (null != request.getState()) {
			// States without a case fall to default and return OK, so the transaction commits.
			switch (requestState) {
			case CAN:
				processCAN(evaluationRequest, context);
				break;
			case REM:
				// processREM returns the same response object it was given, possibly with a WRN
				// status added.
				response = processREM(request, evaluationRequest, response, context);
				break;
			case SKIP:
				processSKP(request, evaluationRequest, response, context);
				break;
			case VFE:
				// A false result keeps the response but makes pushEvaluationState roll back.
				if (!processVFE(request, evaluationRequest, response, context)) {
					return new Pair<>(response, false);
				}
				break;
			case VFS:
				processVFS(request, evaluationRequest, context);
				break;
			case ERE:
				if (!processERE(request, evaluationRequest, response, inboundCallsLogId, functionalUnit, context)) {
					return new Pair<>(response, false);
				}
				break;
			default:
				break;
			}
		}

		return new Pair<>(response, true);
	}

	private void processCAN(EvaluationRequest evaluationRequest, MethodExecutionContext context) {
		// Null here means a CAN push found no existing request, which is silently accepted.
		if (evaluationRequest == null) {
			return;
		}
		evaluationRequestManager.pushEvaluationStateCancel(evaluationRequest, context);
	}

	private void processSKP(PushEvaluationStateRequest request, EvaluationRequest evaluationRequest, PushEvaluationStateResponse response, MethodExecutionContext context) {
		try {
			// The skip is addressed by asset id and evaluation id, not by the request entity.
			evaluationRequestManager.pushEvaluationStateSkip(request.getAssetId(), request.getEvaluationId(), context);
		} catch (EJBTransactionRolledbackException ex) {
			logger.error(ex.getMessage());
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.PUSH_SKP_EVALUATION_ERROR, request.getAssetId(), response.getStatus());
			// The rolled-back nested call becomes a CSWebServiceException carrying the error just
			// added; pushEvaluationState rethrows it after marking rollback.
			throw new CSWebServiceException(ex.getMessage(), new Object[] {response.getStatus().getErrors().getError().get(0)});
		}
		// The local request is cancelled only if it can still be found by id after the skip, and
		// its stored evaluation id equals the pushed one as a string; for example, stored "123"
		// matches a pushed 123.
		if (null != evaluationRequest && null != EJBHelper.getInstance().getEjb(CrudManager.class).find(EvaluationRequest.class, evaluationRequest.getId()) && evaluationRequest.getEvaluationId() != null && evaluationRequest.getEvaluationId().equals(
				request.getEvaluationId().toString())) {
			evaluationRequestManager.pushEvaluationStateCancel(evaluationRequest, context);
		}
	}

	@SuppressWarnings("unchecked")
	private PushEvaluationStateResponse processREM(final PushEvaluationStateRequest request, final EvaluationRequest evaluationRequest, PushEvaluationStateResponse response, final MethodExecutionContext context) {
		final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
		// Positional parameters: the asset id of the linked collateral asset, and the evaluation
		// id converted to BigDecimal through its string form; only evaluations in state 'Active'
		// count.
		List<RealEstateEvaluation> evaluations = crudManager.runJPQLQuery("select v from RealEstateEvaluation v left join v.collateralAsset f  where f.assetId = ? and v.evaluationId = ? and v.state = 'Active'", RealEstateEvaluation.class, request.getAssetId(), new BigDecimal(request
				.getEvaluationId().toString()));
		// No active evaluation is only a warning carrying the pushed evaluation id; the removal
		// below still runs.
		if (CollectionUtils.isEmpty(evaluations)) {
			RECollateralEvaluationUtil.setMSG(RECollateralEvaluationUtil.ErrorCode.NON_EXISTENT_EVALUATION_ID, CSBusinessErrorSeverity.W, request.getEvaluationId().toString(), response.getStatus());
			response.getStatus().setResult(CSServiceResult.WRN);
		}
		try {
			evaluationRequestManager.pushEvaluationStateRemove(request.getAssetId(), request.getEvaluationId(), context);
		} catch (EJBTransactionRolledbackException ex) {
			logger.error(ex.getMessage());
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.PUSH_REM_EVALUATION_ERROR, request.getAssetId(), response.getStatus());
			// The rolled-back removal is turned into a CSWebServiceException holding the first
			// error on the status, and the outer method rethrows it.
			throw new CSWebServiceException(ex.getMessage(), new Object[] {response.getStatus().getErrors().getError().get(0)});
		}
		// This uses the same existence and evaluation-id match as the skip handler before
		// cancelling the local request.
		if (null != evaluationRequest && null != crudManager.find(EvaluationRequest.class, evaluationRequest.getId()) && evaluationRequest.getEvaluationId() != null && evaluationRequest.getEvaluationId().equals(request.getEvaluationId().toString())) {
			evaluationRequestManager.pushEvaluationStateCancel(evaluationRequest, context);
		}
		return response;
	}

	/**
	 * Meghivja a pushEvaluationStateWaitingForEvaluation-t
	 * 
	 * @param request
	 * @param evaluationRequest
	 * @param response
	 * @param context
	 * @return the result of pushEvaluationStateWaitingForEvaluation
	 */
	private boolean processVFE(final PushEvaluationStateRequest request, final EvaluationRequest evaluationRequest, PushEvaluationStateResponse response, final MethodExecutionContext context) {

		// The request is first updated with the pushed state, asset id and evaluation id (null
		// when absent), and only then is the state transition pushed.
		evaluationRequestManager.updateEvaluationRequest(evaluationRequest, request.getState().value(), request.getAssetId(), request.getEvaluationId() != null ? request.getEvaluationId().toString() : null, context);
		try {
			// The manager's boolean is passed through unchanged; false leads to rollback in
			// pushEvaluationState.
			if (evaluationRequestManager.pushEvaluationStateWaitingForEvaluation(evaluationRequest, context)) {
				return true;
			} else {
				return false;
			}
		} catch (NotMatchingFunctionalUnitsException e) {
			// The status is filled before rethrowing, but pushEvaluationState rethrows this
			// exception after marking rollback, so this response does not reach the caller.
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.PUSH_ERE_EVALUATION_ERROR, request.getEvaluationId().toString(), response.getStatus());
			throw e;
		}
	}
	
	/**
	 * Meghivja a pushEvaluationStateWaitingForSupervision-t
	 * 
	 * @param request
	 * @param evaluationRequest
	 * @param context
	 */
	private void processVFS(PushEvaluationStateRequest request, EvaluationRequest evaluationRequest, MethodExecutionContext context) {
		// No result is checked here, so a VFS push returns OK unless a manager call throws.
		evaluationRequestManager.updateEvaluationRequest(evaluationRequest, request.getState().value(), request.getAssetId(), request.getEvaluationId() != null ? request.getEvaluationId().toString() : null, context);
		evaluationRequestManager.pushEvaluationStateWaitingForSupervision(evaluationRequest, context);
	}

	/**
	 * Meghivja a pushEvaluationStateEvaluationReady-t.
	 * 
	 * @param request
	 * @param evaluationRequest
	 * @param response
	 * @param inboundCallsLogId
	 * @param functionalUnit
	 * @param context
	 * @return ugyanaz
	 * @see #processVFE(PushEvaluationStateRequest, EvaluationRequest, PushEvaluationStateResponse, MethodExecutionContext)
	 */
	private boolean processERE(final PushEvaluationStateRequest request, final EvaluationRequest evaluationRequest, final PushEvaluationStateResponse response, final Long inboundCallsLogId, final FunctionalUnit functionalUnit, final MethodExecutionContext context) {

		// Besides the state update, the ready push also receives the inbound calls log id and the
		// functional unit resolved by asset id.
		evaluationRequestManager.updateEvaluationRequest(evaluationRequest, request.getState().value(), request.getAssetId(), request.getEvaluationId() != null ? request.getEvaluationId().toString() : null, context);
		try {
			// As in processVFE, false from the manager means rollback with the response still
			// returned.
			if (evaluationRequestManager.pushEvaluationStateEvaluationReady(evaluationRequest, context, inboundCallsLogId, functionalUnit)) {
				return true;
			} else {
				return false;
			}
		} catch (NotMatchingFunctionalUnitsException e) {
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.PUSH_ERE_EVALUATION_ERROR, request.getEvaluationId().toString(), response.getStatus());
			throw e;
		} catch (EJBTransactionRolledbackException ex) {
			logger.error("error loading evaluation:", ex);
			response.getStatus().setResult(CSServiceResult.ERR);
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.PUSH_ERE_EVALUATION_ERROR, request.getEvaluationId().toString(), response.getStatus());
			throw new CSWebServiceException(ex.getMessage(), new Object[] {response.getStatus().getErrors().getError().get(0)});
		}
	}

	/**
	 * Loads the functional unit of the asset and converts it for the response.
	 * 
	 * @param getREAssetDataRequest
	 * @return
	 */
	private GetREAssetDataResponse getREAssetDataProcess(GetREAssetDataRequest getREAssetDataRequest) throws Exception {

		// The status starts as OK; this method only adds error messages to it and never throws for
		// a missing or invalid unit.
		GetREAssetDataResponse response = new ObjectFactory().createGetREAssetDataResponse();

		Status status = new Status();
		status.setResult(CSServiceResult.OK);
		response.setStatus(status);

		ModelConversationHandler converter = ModelConversationHandler.getInstance();

		// A missing functional unit adds NON_EXISTENT_ASSET_ID, and the response then has no
		// functional unit.
		FunctionalUnit functionalUnit = evaluationRequestManager.getFunctionUnitByAssetId(getREAssetDataRequest.getAssetId());
		if (null != functionalUnit) {
			// When validation fails it has already added INVALID_DOCUMENT, and the unit is left
			// out of the response.
			if (functionalunitExportValidation(functionalUnit, response.getStatus())) {
				response.setFunctionalUnit(converter.convert(functionalUnit, cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit.class));
				response.getStatus().setResult(CSServiceResult.OK);
			}
		} else {
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.NON_EXISTENT_ASSET_ID, getREAssetDataRequest.getAssetId(), response.getStatus());
		}
		return response;
	}

	/***
	 * validation for functional unit
	 * 
	 * @param functionalUnit
	 * @param status
	 * @return
	 */
	private boolean functionalunitExportValidation(FunctionalUnit functionalUnit, Status status) {

		// Null input returns false without adding any message to the status.
		if (null == functionalUnit || null == status) {
			return false;
		}
		// The set makes a certificate shared by several asset items count only once; this depends
		// on PropertyCertificate equality.
		Set<PropertyCertificate> usedPc = new HashSet<PropertyCertificate>();
		for (CollateralAssetItem item : functionalUnit.getAssetItems()) {
			if (item instanceof RealEstateAssetItem) {
				// Only real-estate items with a non-empty real-estate id and a property
				// certificate are collected.
				if (!StringUtils.isEmpty(((RealEstateAssetItem) item).getRealEstateID()) && ((RealEstateAssetItem) item).getPropertyCertificate() != null) {
					usedPc.add(((RealEstateAssetItem) item).getPropertyCertificate());
				}
			}
		}
		for (PropertyCertificate propertyCertificate : usedPc) {
			// A certificate passes when it has no document, or when its document has a non-empty
			// id; it fails only when a document exists whose id is empty.
			if (null == propertyCertificate || (null == propertyCertificate.getDocument() || !StringUtils.isEmpty(propertyCertificate.getDocument().getDocumentId()))) {
				continue;
			}
			// Checking stops at the first failing certificate, so at most one INVALID_DOCUMENT
			// message is added, keyed by the unit's asset id.
			RECollateralEvaluationUtil.setErrorMSG(RECollateralEvaluationUtil.ErrorCode.INVALID_DOCUMENT, functionalUnit.getAssetId(), status);
			return false;
		}
		return true;
	}

}
