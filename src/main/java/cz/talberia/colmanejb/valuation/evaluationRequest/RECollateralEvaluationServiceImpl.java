/*
 * Exposes a SOAP endpoint for real-estate collateral evaluation and hands the actual work to an
 * injected delegate service. Around each call it adds a system-offline check, optional inbound
 * call logging with request and response XML, and translation of exceptions into error statuses or
 * faults. For pushEvaluationState it also keeps RevStage records per asset. It refuses a push
 * while another stage for the asset is still running and not stuck, and it replays a stored
 * response when an identical push has already finished. Otherwise it records a new stage,
 * delegates, and stores the result on that stage.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ObjectFactory;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationServiceFault;
import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colman.model.valuation.realestatevaluation.RevStage;
import cz.talberia.colman_default.bom.v02.service.BackendServiceHeader;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_default.fault.v01.CSFault;
import cz.talberia.colmanapi.exception.CSWebServiceException;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanapi.offline.OfflineSystemManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.realestatevaluation.RevStageManager;
import cz.talberia.colmanapi.valuation.realestatevaluation.RevStageStatuses;
import cz.talberia.colmanejb.util.NotMatchingFunctionalUnitsException;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.ws.api.annotation.WebContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Implementation of  RECollateralEvaluationService with injection of implementation
 */
@Stateless
@WebContext(contextRoot = "colman-online-ws", authMethod = "BASIC", secureWSDLAccess = false)
@WebService(endpointInterface = "cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationService")
@HandlerChain(file = "../../handler-chain.xml")
@RolesAllowed({"servicerole"})
@SecurityDomain("collateral-security-domain")
public class RECollateralEvaluationServiceImpl
        implements cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationService {

    final String NON_EXISTENT_ASSET_ID = "NON_EXISTENT_ASSET_ID";

    // Fallback for the stuck-stage timeout in isStuck, used when the system property is not set.
    private final static int DEFAULT_EXPIRATION_TIME_IN_SECONDS = 3600;
    // Section and key of the timeout property, read under the "cscollateral" group in isStuck.
    private final static String REV_SECTION = "REV";
    private final static String REV_TIMEOUT_PERIOD = "revTimeoutPeriod";

    // Delegate that performs the real evaluation logic; this class only wraps its two calls.
    @EJB
    private RECollateralEvaluationService colmanRECollateralEvaluationService;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private OfflineSystemManager offlineSystemManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private CallsLogManager callsLogManager;

    private Logger logger = LoggerFactory.getLogger(RECollateralEvaluationServiceImpl.class);

    // Returns an empty string for a null id without calling the language manager; otherwise
    // returns the localized text for id in lang, filled with parms.
    private String univ(String id, String lang, Object... parms) {
        return id == null ? "" : universalLanguageManager.getValue(id, lang, parms);
    }

    // Every error built here carries the fixed domain "Colman" and severity E; the entity fields
    // name what the error refers to, or are null.
    private BusinessError createBusinessError(String code, String message, String entity,
                                              String entityId, String entityFieldName) {
        BusinessError businessError = new BusinessError();
        businessError.setCode(code);
        businessError.setDomain("Colman");
        businessError.setSeverity(CSBusinessErrorSeverity.E);
        businessError.setMessage(message);
        businessError.setEntity(entity);
        businessError.setEntityId(entityId);
        businessError.setEntityFieldName(entityFieldName);

        return businessError;
    }

    // Wraps exactly one business error in a Status whose result is ERR, the shape used for every
    // error response in this class.
    private Status errorStatus(String code, String message, String entity,
                               String entityId, String fieldName) {
        BusinessError businessError = createBusinessError(code, message, entity, entityId, fieldName);

        Status status = new Status();
        status.setResult(CSServiceResult.ERR);

        BusinessErrors businessErrors = new BusinessErrors();
        businessErrors.getError().add(businessError);
        status.setErrors(businessErrors);
        return status;
    }

    // Only called once the caller has checked the logging property. Correlation ids come from the
    // logging MDC keys "mwMsguid" and "requestId", which must already be set on this thread for
    // the log entry to carry them.
    private InboundCallsLog startInboundCallsLog(GetREAssetDataRequest request) {
        InboundCallsLog inboundLog = callsLogManager.createInboundCallsLog(MDC.get("mwMsguid"), "getREAssetData", convertRequestToXml(request));
        inboundLog.setReqId(MDC.get("requestId"));
        inboundLog.setAssetId(request.getAssetId());
        callsLogManager.start(inboundLog, MethodExecutionContextTreadLocal.get());
        return inboundLog;
    }

    // Completes the log entry started by startInboundCallsLog with the response XML, result and
    // error text.
    private void finishInboundCallsLog(InboundCallsLog inboundLog, GetREAssetDataResponse response) {
        inboundLog.setResponseXml(convertResponseToXml(response));
        responseStatusToInboundLog(inboundLog, response.getStatus());
        callsLogManager.finish(inboundLog, MethodExecutionContextTreadLocal.get());
    }

    // Copies the result code and the joined error messages; fields whose source is null are left
    // as they are on the log entry.
    private void responseStatusToInboundLog(InboundCallsLog inboundLog, Status status) {
        if (status != null) {
            if (status.getResult() != null) {
                inboundLog.setResult(status.getResult().value());
            }
            String description = getErrorDescription(status);
            if (description != null) {
                inboundLog.setErrorDescription(description);
            }
        }
    }

    @Override
    public GetREAssetDataResponse getREAssetData(GetREAssetDataRequest getREAssetDataRequest) throws RECollateralEvaluationServiceFault {
        // A missing property means no logging; Boolean.valueOf makes any value other than "true"
        // (ignoring case) false as well.
        String logProperty = ApplicationProperties.getProperty("log_inbound_getREAssetData");
        Boolean logging = logProperty != null ? Boolean.valueOf(logProperty) : Boolean.FALSE;
        GetREAssetDataResponse response;
        if (logging) {
            InboundCallsLog inboundCallsLog = startInboundCallsLog(getREAssetDataRequest);
            try {
                response = getREAssetDataDoProcess(getREAssetDataRequest);
            } catch (RECollateralEvaluationServiceFault e) {
                inboundCallsLog.setResult(CSServiceResult.ERR.value());
                inboundCallsLog.setErrorDescription(e.getMessage());
                callsLogManager.finish(inboundCallsLog, MethodExecutionContextTreadLocal.get());
                throw e;
            }
            finishInboundCallsLog(inboundCallsLog, response);
        } else {
            response = getREAssetDataDoProcess(getREAssetDataRequest);
        }
        return response;
    }

    // The offline case is answered with an ERR status rather than a fault. Any exception from the
    // delegate is logged and turned into a fault that carries its message and an empty CSFault.
    public GetREAssetDataResponse getREAssetDataDoProcess(GetREAssetDataRequest getREAssetDataRequest)
            throws RECollateralEvaluationServiceFault {
        ObjectFactory objectFactory = new ObjectFactory();

        GetREAssetDataResponse getREAssetDataResponse = objectFactory.createGetREAssetDataResponse();

        try {
            boolean systemOffline = offlineSystemManager.isSystemOffline();
            if (systemOffline) {
                getREAssetDataResponse.setStatus(systemOfflineStatus());
                return getREAssetDataResponse;
            }

            // Replaces the locally created empty response with the delegate's own response object.
            getREAssetDataResponse = colmanRECollateralEvaluationService.getREAssetData(getREAssetDataRequest);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RECollateralEvaluationServiceFault(e.getMessage(), new CSFault());
        }
        return getREAssetDataResponse;
    }

    // The message is localized into the language of the user whose id is held in the thread-local
    // execution context, so that context must be populated.
    private Status systemOfflineStatus() {
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
        String lang = user.getLanguageCode();
        return errorStatus("COLMAN_OFFLINE", univ("cscollateral/systemOffline", lang), null, null, null);
    }

    // Unlike the getREAssetData overload, this one checks its own property and returns null when
    // logging is off; the finish method and the log id passed to the delegate both accept that
    // null.
    private InboundCallsLog startInboundCallsLog(PushEvaluationStateRequest request) {
        String logProperty = ApplicationProperties.getProperty("log_inbound_pushEvaluationState");
        boolean inboundLogEnabled = logProperty != null ? Boolean.valueOf(logProperty) : false;
        if (!inboundLogEnabled) {
            return null;
        }
        InboundCallsLog inboundLog = callsLogManager.createInboundCallsLog(MDC.get("mwMsguid"), "pushEvaluationState", convertRequestToXml(request));
        // Besides the ids used for getREAssetData, this entry also stores the transaction id and
        // the evaluation id, state and asset.
        inboundLog.setTrnuid(MDC.get("mwTrnuid"));
        inboundLog.setReqId(MDC.get("requestId"));
        inboundLog.setEvaluationId(request.getEvaluationId());
        inboundLog.setEvaluationState(request.getState().value());
        inboundLog.setAssetId(request.getAssetId());
        callsLogManager.start(inboundLog, MethodExecutionContextTreadLocal.get());
        return inboundLog;
    }

    // A null entry means logging was disabled in startInboundCallsLog, so there is nothing to
    // finish.
    private void finishInboundCallsLog(InboundCallsLog inboundLog, PushEvaluationStateResponse response) {
        if (inboundLog == null) {
            return;
        }
        inboundLog.setResponseXml(convertResponseToXml(response));
        responseStatusToInboundLog(inboundLog, response.getStatus());
        callsLogManager.finish(inboundLog, MethodExecutionContextTreadLocal.get());
    }

    @Override
    public PushEvaluationStateResponse pushEvaluationState(PushEvaluationStateRequest requestData, BackendServiceHeader backendServiceHeader) throws RECollateralEvaluationServiceFault {
        // A null entry here means logging is off.
        InboundCallsLog inboundCallsLog = startInboundCallsLog(requestData);
        // The transaction uid from the header is part of the RevStage key, so repeated deliveries
        // of the same push can be recognised.
        PushEvaluationStateResponse response = pushEvaluationStateBeginProcess(requestData, inboundCallsLog, backendServiceHeader.getTrnUid());
        finishInboundCallsLog(inboundCallsLog, response);
        return response;
    }

    // A stage counts as stuck once more time than the timeout has passed since it started. With
    // the default of 3600, a stage started 3601 seconds ago is stuck; one started exactly 3600
    // seconds ago is not, because the test is strict. The 1000L keeps the millisecond product in
    // long arithmetic, so large timeouts do not overflow int.
    private boolean isStuck(RevStage stage) {
        Integer timeout = systemPropertyManager.getPropertyValueAsInteger("cscollateral", REV_SECTION, REV_TIMEOUT_PERIOD);
        if (timeout == null) {
            timeout = DEFAULT_EXPIRATION_TIME_IN_SECONDS;
        }
        return (new Date().getTime() - stage.getStarted().getTime()) > timeout*1000L;
    }

    private PushEvaluationStateResponse pushEvaluationStateBeginProcess(PushEvaluationStateRequest pushEvaluationStateRequest,
                                                                        InboundCallsLog inboundLog, Long trnUid) throws RECollateralEvaluationServiceFault {
        RevStageManager revStageManager = EJBHelper.getInstance().getEjb(RevStageManager.class);
        // A stage still in progress for the same asset blocks a new push unless it has run past
        // the timeout.
        RevStage stageInProgress = revStageManager.getInProgress(pushEvaluationStateRequest.getAssetId());
        if (stageInProgress != null) {
            if (!isStuck(stageInProgress)) {
                PushEvaluationStateResponse response = new ObjectFactory().createPushEvaluationStateResponse();
                try {
                    // No stage is created and the delegate is not called; the caller gets an
                    // ASSET_UNDER_PROCESS error tied to the asset id.
                    response.setStatus(errorStatus("ASSET_UNDER_PROCESS",  "The Functional Unit is under processing.", "FunctionalUnit", pushEvaluationStateRequest.getAssetId(), "assetId"));
                    return response;
                } catch (Exception e) {
                    throw new RECollateralEvaluationServiceFault(e.getMessage(), new CSFault());
                }
            } else {
                // The stuck stage is closed with result ERR, and processing continues as if
                // nothing were in progress.
                stageInProgress.setResult("ERR");
                revStageManager.finish(stageInProgress, MethodExecutionContextTreadLocal.get());
            }
        }

        // An earlier stage with the same asset, evaluation, state and transaction uid that
        // finished with stored XML is answered from that XML, without calling the delegate again.
        // A stored XML that cannot be parsed yields null.
        RevStage revStage = revStageManager.get(pushEvaluationStateRequest.getAssetId(), pushEvaluationStateRequest.getEvaluationId(), pushEvaluationStateRequest.getState().value(), trnUid);
        if (revStage != null && RevStageStatuses.FINISHED.getText().equals(revStage.getStatus()) && revStage.getResponseXml() != null) {
            return convertXmlToResponse(revStage.getResponseXml());
        }

        // The stage is recorded before the delegate runs and finished after handleRevStage has
        // copied the outcome onto it.
        revStage = revStageManager.createRevStageInNewTransaction(pushEvaluationStateRequest.getAssetId(), pushEvaluationStateRequest.getEvaluationId(), pushEvaluationStateRequest.getState().value(), trnUid, null, MethodExecutionContextTreadLocal.get());

        // The inbound log id, or null when logging is off, is passed through to the delegate.
        PushEvaluationStateResponse response = pushEvaluationStateDoProcess(pushEvaluationStateRequest, inboundLog != null ? inboundLog.getId() : null);
        handleRevStage(revStage, response);
        revStageManager.finishInNewTransaction(revStage, MethodExecutionContextTreadLocal.get());
        return response;
    }


    // A null response leaves the stage as it is. Result, error text and response XML are only
    // stored when the status and its result are present, and that stored XML is what a repeated
    // push later replays.
    private void handleRevStage(RevStage revStage, PushEvaluationStateResponse response) {
        if (response == null) {
            return;
        }
        if (response.getStatus() != null && response.getStatus().getResult() != null) {
            revStage.setResult(response.getStatus().getResult().value());
            String errorDescription = getErrorDescription(response.getStatus());
            if (StringUtils.isNotEmpty(errorDescription)) {
                revStage.setErrorDescription(errorDescription);
            }
            revStage.setResponseXml(convertResponseToXml(response));
        }
    }

    // Joins the messages of all business errors with "|", using the code when an error has no
    // message. For example, errors with message "A" and with only code "X" give "A|X". When there
    // are no errors the result is null.
    private String getErrorDescription(Status status) {
        StringBuilder description = null;
        if (status.getErrors() != null && status.getErrors().getError() != null) {
            for (BusinessError businessError : status.getErrors().getError()) {
                String errorMessage = businessError.getMessage() != null ? businessError.getMessage() : businessError.getCode();
                if (description == null) {
                    description = new StringBuilder(errorMessage);
                } else {
                    description.append("|").append(errorMessage);
                }
            }
        }
        return description != null ? description.toString() : null;
    }

    // Maps failures to error statuses. A fault is thrown only if setting an error status itself
    // fails.
    private PushEvaluationStateResponse pushEvaluationStateDoProcess(PushEvaluationStateRequest pushEvaluationStateRequest,
                                                                     Long inboundCallsLogId) throws RECollateralEvaluationServiceFault {
        PushEvaluationStateResponse pushEvaluationStateResponse = new ObjectFactory().createPushEvaluationStateResponse();
        try {
            boolean systemOffline = offlineSystemManager.isSystemOffline();
            if (systemOffline) {
                pushEvaluationStateResponse.setStatus(systemOfflineStatus());
                return pushEvaluationStateResponse;
            }
            pushEvaluationStateResponse = colmanRECollateralEvaluationService.pushEvaluationState(pushEvaluationStateRequest, inboundCallsLogId);
        } catch (ValidationException e) {
            logger.error(e.getMessage(), e);
            CSFault fault = new CSFault();
            if (CollectionUtils.isNotEmpty(e.getValidationResults())) {
                // Only the first validation result is read for the error code and the localized
                // message.
                String univId = e.getValidationResults().get(0).getValidationMessageUnivId();
                fault.setErrorCode(univId);
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
                String lang = user.getLanguageCode();
                // The message parameters of that first result are filled into the localized text.
                fault.setErrorMessage(univ(univId, lang, e.getValidationResults().get(0).getMessageParameters()));
            }
            return sendFailedResponse(e.getMessage(), pushEvaluationStateRequest.getEvaluationId().toString(), pushEvaluationStateResponse);
        } catch (CSWebServiceException e) {
            logger.error(e.getMessage(), e);
            return sendFailedResponse(e.getMessage(), pushEvaluationStateRequest.getEvaluationId().toString(), pushEvaluationStateResponse);
        } catch (NotMatchingFunctionalUnitsException e) {
            try {
                pushEvaluationStateResponse.setStatus(errorStatus("NOT_MATCHING_FUNCTIONAL_UNITS", e.getMessage(), "FunctionalUnit", pushEvaluationStateRequest.getAssetId(), "assetId"));
                return pushEvaluationStateResponse;
            } catch (Exception e1) {
                throw new RECollateralEvaluationServiceFault(e1.getMessage(), new CSFault());
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            return sendFailedResponse(e.getMessage(), pushEvaluationStateRequest.getEvaluationId().toString(), pushEvaluationStateResponse);
        }
        return pushEvaluationStateResponse;
    }

    // Sets a FAILED_TO_PROCESS error on the given response, which refers to the evaluation request
    // by its id, and returns that same object.
    private PushEvaluationStateResponse sendFailedResponse(String errorMessage, String evaluationId, PushEvaluationStateResponse pushEvaluationStateResponse)
            throws RECollateralEvaluationServiceFault{

        try {
            pushEvaluationStateResponse.setStatus(errorStatus("FAILED_TO_PROCESS", errorMessage, "EvaluationRequest", evaluationId, "evaluationId"));
            return pushEvaluationStateResponse;
        } catch (Exception e) {
            throw new RECollateralEvaluationServiceFault(e.getMessage(), new CSFault());
        }
    }



    private String convertRequestToXml(PushEvaluationStateRequest request) {
        // The object is wrapped in a JAXBElement so it can be marshalled as a root element named
        // "request", in a namespace equal to the class name.
        final javax.xml.namespace.QName REQUEST_QNAME = new javax.xml.namespace.QName("cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest", "request");
        try {
            // A new JAXBContext is built on every call.
            Marshaller jaxbMarshaller = JAXBContext.newInstance(PushEvaluationStateRequest.class).createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<PushEvaluationStateRequest> root = new JAXBElement(REQUEST_QNAME, PushEvaluationStateRequest.class, request);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    private String convertResponseToXml(PushEvaluationStateResponse response) {
        // Same wrapping as for the request, with the root element named "response".
        final javax.xml.namespace.QName RESPONSE_QNAME = new javax.xml.namespace.QName("cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse", "response");
        try {
            Marshaller jaxbMarshaller = JAXBContext.newInstance(PushEvaluationStateResponse.class).createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<PushEvaluationStateResponse> root = new JAXBElement(RESPONSE_QNAME, PushEvaluationStateResponse.class, response);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    // Unmarshalling with the declared type ignores the root element's name, so XML written by
    // convertResponseToXml reads back into a response. Parse failures are logged and give null.
    private PushEvaluationStateResponse convertXmlToResponse(String xml) {
        try {
            Unmarshaller jaxbUnmarshaller = JAXBContext.newInstance(PushEvaluationStateResponse.class).createUnmarshaller();
            JAXBElement<PushEvaluationStateResponse> root = jaxbUnmarshaller.unmarshal(new StreamSource(new StringReader(xml)), PushEvaluationStateResponse.class);
            return root.getValue();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }


    private String convertRequestToXml(GetREAssetDataRequest request) {
        // Wraps the asset data request the same way, for the inbound log of getREAssetData.
        final javax.xml.namespace.QName REQUEST_QNAME = new javax.xml.namespace.QName("cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataRequest", "request");
        try {
            Marshaller jaxbMarshaller = JAXBContext.newInstance(GetREAssetDataRequest.class).createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<GetREAssetDataRequest> root = new JAXBElement(REQUEST_QNAME, GetREAssetDataRequest.class, request);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    // Produces the response XML stored on the getREAssetData log entry; it returns null when
    // marshalling fails.
    private String convertResponseToXml(GetREAssetDataResponse response) {
        final javax.xml.namespace.QName RESPONSE_QNAME = new javax.xml.namespace.QName("cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse", "response");
        try {
            Marshaller jaxbMarshaller = JAXBContext.newInstance(GetREAssetDataResponse.class).createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<GetREAssetDataResponse> root = new JAXBElement(RESPONSE_QNAME, GetREAssetDataResponse.class, response);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }
}
