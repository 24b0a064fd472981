/*
 * Client for the external real-estate evaluation steering web service, built on the ServiceWrapper
 * base with the generated port. getEvaluationResult fetches one evaluation result, and the
 * pushEvaluationLinkInfo overloads send link or unlink actions for an asset's evaluations. When
 * the matching application property is "true", a call is recorded as an outbound call log: it is
 * started with the request as XML, optionally tied to an inbound log, and finished with the
 * response XML, result and error text. Every call sets the message header first, then passes the
 * response status to errorHandling and any exception to exceptionHandling.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colman.model.monitor.OutboundCallsLog;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.ENPushEvaluationLinkInfoAction;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Evaluations;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.GetEvaluationResultRequest;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.GetEvaluationResultResponse;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LinkEvaluation;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.ObjectFactory;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.PushEvaluationLinkInfoRequest;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.PushEvaluationLinkInfoResponse;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.REEvaluationSteeringService;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.REEvaluationSteeringService_Service;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class REEvaluationSteeringServiceWrapper extends ServiceWrapper<REEvaluationSteeringService> {


    private Logger logger = LoggerFactory.getLogger(REEvaluationSteeringServiceWrapper.class);
    /**
     * Reassigned with a new factory by each pushEvaluationLinkInfo call, so it is shared by all
     * calls on this instance.
     */
    private ObjectFactory objectFactory;

    /**
     * The generated service class is instantiated here and its port handed to the superclass,
     * which getService() later returns.
     */
    public REEvaluationSteeringServiceWrapper() {
        super(REEvaluationSteeringService.class, new REEvaluationSteeringService_Service().getREEvaluationSteeringService());
    }


    /**
     * Returns an empty response without contacting the service when evaluationId is null. The id
     * must parse as a long: "12a" throws NumberFormatException, which the catch hands to
     * exceptionHandling. If exceptionHandling returns normally, the method ends by throwing a
     * runtime exception. So the only response it returns is one that passed the null check and
     * errorHandling.
     */
    public GetEvaluationResultResponse getEvaluationResult(String evaluationId, Long inboundCallsLogId) {
        if (null == evaluationId) {
            return new GetEvaluationResultResponse();
        }
        final String serviceName = "getEvaluationResult";
        // The message UID set in the header is also passed to the outbound call log.
        String msgUid = setMessageHeaderAndReturnMsgUid();
        try {
            GetEvaluationResultRequest request = new GetEvaluationResultRequest();
            request.setEvaluationId(Long.valueOf(evaluationId));
            GetEvaluationResultResponse response;

            // Both branches make the same service call and checks; only the logging branch wraps
            // the call in an outbound call log.
            boolean logging = isLoggingEnabled("log_outbound_getEvaluationResult");
            if (logging) {
                OutboundCallsLog outboundLog = startOutboundCallsLog(request, msgUid, serviceName);
                // Copies the request id from the SLF4J MDC into the log; it is null if no
                // "requestId" was put there on this thread.
                outboundLog.setReqId(MDC.get("requestId"));

                // The inbound log is looked up through CrudManager only when an id was given,
                // linking this outbound call to the inbound call that caused it.
                if (inboundCallsLogId != null) {
                    CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                    InboundCallsLog inboundCallsLog = crudManager.find(InboundCallsLog.class, inboundCallsLogId);
                    outboundLog.setInboundCallsLog(inboundCallsLog);
                }
                response = getService().getEvaluationResult(request);
                // The format flag and the finished log are written before the null check. A null
                // response is therefore still logged, with no response XML, before the exception
                // is thrown.
                outboundLog.setNewFormatFromRev(isNewFormatFromREV(response));
                finishOutboundCallsLog(outboundLog, response);

                if (response == null) {
                    throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
                }
                errorHandling(response.getStatus(), serviceName);
            } else {
                response = getService().getEvaluationResult(request);
                if (response == null) {
                    throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
                }
                errorHandling(response.getStatus(), serviceName);
            }

            return response;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
        }
        throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
    }

    /**
     * Reads the flag from application properties, and a missing property gives false. The trimmed
     * value is true only for "true" in any letter case: " TRUE " is true, while "yes" or "1" is
     * false.
     */
    private boolean isLoggingEnabled(String applicationProperty) {
        String logProperty = ApplicationProperties.getProperty(applicationProperty);
        boolean logging = false;
        if (logProperty != null) {
            logging = Boolean.valueOf(logProperty.trim());
        }
        return logging;
    }

    /**
     * True only when the response has a functional unit whose ownership certificate list is
     * non-empty; a null anywhere along the chain gives false.
     */
    private boolean isNewFormatFromREV(GetEvaluationResultResponse in) {
        return in != null &&
                in.getFunctionalUnit() != null &&
                in.getFunctionalUnit().getOwnershipCertificates() != null &&
                CollectionUtils.isNotEmpty(in.getFunctionalUnit().getOwnershipCertificates().getOwnershipCertificate());
    }


    public void unlinkREValuation(String assetId, List<Evaluation> evaluationList) {
        pushEvaluationLinkInfo(assetId, evaluationList, ENPushEvaluationLinkInfoAction.U);
    }


    /**
     * Sends one request holding every evaluation in the list under the given action; an empty list
     * sends a request with no valuations. Each element is cast to RealEstateEvaluation, so another
     * Evaluation subtype or a null evaluation id raises an exception that the catch hands to
     * exceptionHandling. This overload never writes an outbound call log, and nothing further is
     * thrown after exceptionHandling returns.
     */
    public void pushEvaluationLinkInfo(String assetId, List<Evaluation> evaluationList, ENPushEvaluationLinkInfoAction type) {
        final String serviceName = "unlinkREValuation";
        setMessageHeader();
        try {
            objectFactory = new ObjectFactory();
            PushEvaluationLinkInfoRequest request = objectFactory.createPushEvaluationLinkInfoRequest();
            Evaluations evaluations = objectFactory.createEvaluations();
            for (Evaluation evaluation : evaluationList) {
                LinkEvaluation e = objectFactory.createLinkEvaluation();
                e.setEvaluationId(((RealEstateEvaluation) evaluation).getEvaluationId().longValue());
                evaluations.getValuation().add(e);
            }
            request.setAction(type);
            request.setAssetId(assetId);
            request.setValuations(evaluations);
            PushEvaluationLinkInfoResponse response = getService().pushEvaluationLinkInfo(request);
            if (response == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            }
            errorHandling(response.getStatus(), serviceName);
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
        }
    }


    /**
     * Single-evaluation variant with optional outbound logging under the
     * "log_outbound_pushEvaluationLinkInfo" property. The log is opened before the service call
     * and finished after it, even for a null response, before the null check raises an error.
     */
    public void pushEvaluationLinkInfo(String assetId, long evaluationId, ENPushEvaluationLinkInfoAction type, Long inboundCallsLogId) {
        final String serviceName = "unlinkREValuation";
        String msgUid = setMessageHeaderAndReturnMsgUid();
        try {
            objectFactory = new ObjectFactory();
            PushEvaluationLinkInfoRequest request = objectFactory.createPushEvaluationLinkInfoRequest();
            Evaluations evaluations = objectFactory.createEvaluations();
            LinkEvaluation link = objectFactory.createLinkEvaluation();
            link.setEvaluationId(evaluationId);
            evaluations.getValuation().add(link);

            request.setAction(type);
            request.setAssetId(assetId);
            request.setValuations(evaluations);

            OutboundCallsLog outboundLog = null;
            if (isLoggingEnabled("log_outbound_pushEvaluationLinkInfo")) {
                // The primitive evaluationId is boxed to Long for the log, and the action name,
                // e.g. "L" or "U", is stored alongside the asset id.
                outboundLog = startOutboundCallsLog(request, msgUid, evaluationId, type, assetId);
                outboundLog.setReqId(MDC.get("requestId"));

                if (inboundCallsLogId != null) {
                    CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                    InboundCallsLog inboundCallsLog = crudManager.find(InboundCallsLog.class, inboundCallsLogId);
                    outboundLog.setInboundCallsLog(inboundCallsLog);
                }
            }


            PushEvaluationLinkInfoResponse response = getService().pushEvaluationLinkInfo(request);

            if (outboundLog != null) {
                finishOutboundCallsLog(outboundLog, response);
            }

            if (response == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            }
            errorHandling(response.getStatus(), serviceName);
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
        }
    }


    public void linkREValuation(String assetId, List<Evaluation> evaluationList) {
        pushEvaluationLinkInfo(assetId, evaluationList, ENPushEvaluationLinkInfoAction.L);
    }

    public void linkREValuation(String assetId, long evaluationId, Long inboundCallsLogId) {
        pushEvaluationLinkInfo(assetId, evaluationId, ENPushEvaluationLinkInfoAction.L, inboundCallsLogId);
    }


    /**
     * Creates the log through CallsLogManager with the request as XML and fills in the inherited
     * source and user constants and the evaluation id. It then starts the log in the method
     * execution context taken from the thread local.
     */
    private OutboundCallsLog startOutboundCallsLog(GetEvaluationResultRequest request, String msgUid, String serviceName) {
        CallsLogManager callsLogManager = EJBHelper.getInstance().getEjb(CallsLogManager.class);
        OutboundCallsLog outboundCallsLog = callsLogManager.createOutboundCallsLog(msgUid, serviceName, convertRequestToXml(request));
        outboundCallsLog.setTrnSrc(TRNSRC);
        outboundCallsLog.setEvaluationId(request.getEvaluationId());
        outboundCallsLog.setTrnSrcName(TRNSRCNAME);
        outboundCallsLog.setTrnUser(USERNAME);
        callsLogManager.start(outboundCallsLog, MethodExecutionContextTreadLocal.get());
        return outboundCallsLog;
    }

    /**
     * Works like the other starter, but always records the service name "pushEvaluationLinkInfo"
     * and also stores the asset id and, when present, the action name.
     */
    private OutboundCallsLog startOutboundCallsLog(PushEvaluationLinkInfoRequest request, String msgUid, Long evaluationId, ENPushEvaluationLinkInfoAction type, String assetId) {
        CallsLogManager callsLogManager = EJBHelper.getInstance().getEjb(CallsLogManager.class);
        OutboundCallsLog outboundCallsLog = callsLogManager.createOutboundCallsLog(msgUid, "pushEvaluationLinkInfo", convertRequestToXml(request));
        outboundCallsLog.setTrnSrc(TRNSRC);
        outboundCallsLog.setAssetId(assetId);
        if (type != null) outboundCallsLog.setAction(type.name());
        outboundCallsLog.setTrnSrcName(TRNSRCNAME);
        outboundCallsLog.setTrnUser(USERNAME);
        outboundCallsLog.setEvaluationId(evaluationId);
        callsLogManager.start(outboundCallsLog, MethodExecutionContextTreadLocal.get());
        return outboundCallsLog;
    }


    /**
     * Wraps the request in a JAXBElement whose namespace is the class's fully qualified name and
     * whose local name is "request", then marshals it as indented XML. A new JAXBContext is built
     * on every call. On JAXBException the error is logged and null is returned, so the log gets no
     * request XML and the service call still goes ahead.
     */
    private String convertRequestToXml(PushEvaluationLinkInfoRequest request) {
        QName REQUEST_QNAME = new QName(PushEvaluationLinkInfoRequest.class.getName(), "request");
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(PushEvaluationLinkInfoRequest.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<PushEvaluationLinkInfoRequest> root = new JAXBElement<>(REQUEST_QNAME, PushEvaluationLinkInfoRequest.class, request);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }


    /**
     * Same marshalling and null-on-failure behaviour for GetEvaluationResultRequest.
     */
    private String convertRequestToXml(GetEvaluationResultRequest request) {
        QName REQUEST_QNAME = new QName(GetEvaluationResultRequest.class.getName(), "request");
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(GetEvaluationResultRequest.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<GetEvaluationResultRequest> root = new JAXBElement<>(REQUEST_QNAME, GetEvaluationResultRequest.class, request);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * With a null response only the finish is recorded; otherwise the response XML, result and
     * error text are stored before the log is finished.
     */
    private void finishOutboundCallsLog(OutboundCallsLog outboundLog, PushEvaluationLinkInfoResponse response) {
        CallsLogManager callsLogManager = EJBHelper.getInstance().getEjb(CallsLogManager.class);
        if (response != null) {
            outboundLog.setResponseXml(convertResponseToXml(response));
            processStatus(response.getStatus(), outboundLog);
        }
        callsLogManager.finish(outboundLog, MethodExecutionContextTreadLocal.get());
    }


    /**
     * Same as the PushEvaluationLinkInfoResponse overload, for evaluation result responses.
     */
    private void finishOutboundCallsLog(OutboundCallsLog outboundLog, GetEvaluationResultResponse response) {
        CallsLogManager callsLogManager = EJBHelper.getInstance().getEjb(CallsLogManager.class);
        if (response != null) {
            outboundLog.setResponseXml(convertResponseToXml(response));
            processStatus(response.getStatus(), outboundLog);
        }
        callsLogManager.finish(outboundLog, MethodExecutionContextTreadLocal.get());
    }


    /**
     * Response counterpart of convertRequestToXml, using the local name "response"; it also
     * returns null after logging a JAXBException.
     */
    private String convertResponseToXml(PushEvaluationLinkInfoResponse response) {
        QName RESPONSE_QNAME = new QName(PushEvaluationLinkInfoResponse.class.getName(), "response");
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(PushEvaluationLinkInfoResponse.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<PushEvaluationLinkInfoResponse> root = new JAXBElement<>(RESPONSE_QNAME, PushEvaluationLinkInfoResponse.class, response);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }


    private String convertResponseToXml(GetEvaluationResultResponse response) {
        QName RESPONSE_QNAME = new QName(GetEvaluationResultResponse.class.getName(), "response");
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(GetEvaluationResultResponse.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            JAXBElement<GetEvaluationResultResponse> root = new JAXBElement<>(RESPONSE_QNAME, GetEvaluationResultResponse.class, response);
            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Copies the status result value and joins all error messages with "|": messages "A" and "B"
     * give "A|B". The separator is added only once the text is non-empty. The description is set
     * only when the joined text is non-empty; otherwise the log's description is left as it was.
     */
    private void processStatus(Status status, OutboundCallsLog outboundLog) {
        if (status != null) {
            if (status.getResult() != null) {
                outboundLog.setResult(status.getResult().value());
            }
            if (status.getErrors() != null && status.getErrors().getError() != null) {
                StringBuilder errorDescription = new StringBuilder();
                for (BusinessError businessError : status.getErrors().getError()) {
                    if (StringUtils.isEmpty(errorDescription.toString())) {
                        errorDescription.append(businessError.getMessage());
                    } else {
                        errorDescription.append("|").append(businessError.getMessage());
                    }
                }
                if (StringUtils.isNotEmpty(errorDescription.toString())) {
                    outboundLog.setErrorDescription(errorDescription.toString());
                }
            }
        }
    }


}
