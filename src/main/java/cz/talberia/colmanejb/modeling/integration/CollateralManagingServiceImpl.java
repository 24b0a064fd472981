/*
 * Exposes a SOAP endpoint for registering collaterals and setting model state. Both operations
 * hand off to an injected manager and turn any failure into the service's declared fault. For
 * registerCollaterals, an application property decides whether the call is also recorded as an
 * inbound calls log entry. The entry is opened with the request marshalled to XML and with
 * metadata read from the logging MDC, handed to the manager during processing, and closed with the
 * response XML, the result code and the joined error messages. Each public call puts a fresh
 * method execution context on the thread-local before delegating, and the log helpers read that
 * same context when they start and finish entries.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingServiceFault;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ReplaceProductRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ReplaceProductResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateResponse;
import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.fault.v01.CSFault;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.StringUtils;

import java.io.StringWriter;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.ws.api.annotation.WebContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
@WebService(endpointInterface = "cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService")
@WebContext(contextRoot = "colman-online-ws", authMethod = "BASIC", secureWSDLAccess = false)
@HandlerChain(file = "../../handler-chain.xml")
@RolesAllowed("servicerole")
@SecurityDomain(value="collateral-security-domain")
public class CollateralManagingServiceImpl extends AbstractManager implements CollateralManagingService {

	/**
	 * Used to log the execution time of each registerCollaterals call at debug level.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(CollateralManagingServiceImpl.class);

	@EJB
	private CMSManager serviceManager;

	@EJB
	private CallsLogManager callsLogManager;

    /**
     * Used by the two XML conversion helpers to report marshalling errors.
     */
    private Logger logger = LoggerFactory.getLogger(CollateralManagingServiceImpl.class);

	

	private InboundCallsLog startInboundCallsLog(RegisterCollateralsRequest inRequest) {

		// The entry is keyed by the message id from the MDC and stores the operation name and the
		// request XML. MDC.get returns null for absent keys, so the source, request id and user
		// fields may stay empty.
		InboundCallsLog clog = callsLogManager.createInboundCallsLog(MDC.get("mwMsguid"), "registerCollaterals",
				convertRequestToXml(inRequest));

		clog.setTrnSrc(MDC.get("mwTrnsrc"));
		clog.setReqId(MDC.get("requestId"));
		clog.setTrnSrcName(MDC.get("mwTrnsrcname"));
		clog.setTrnUser(MDC.get("userName"));

		// The application number is copied only when the request carries an application.
		if (inRequest.getApplication() != null)
			clog.setApplicationNumber(inRequest.getApplication().getApplicationNumber());
		// start reads the thread-local context, so a context must already be set;
		// registerCollaterals sets one just before calling this method.
		callsLogManager.start(clog, MethodExecutionContextTreadLocal.get());

		return clog;
	}

	/**
	 * Stores the response XML, the result code when there is one, and every business error message
	 * joined by "|". For example, messages "A" and "B" give "A|B". Each null check skips a missing
	 * status, error wrapper or error list, and the entry is finished in every case.
	 */
	private void finishInboundCallsLog(InboundCallsLog log, RegisterCollateralsResponse response) {

		log.setResponseXml(convertResponseToXml(response));

		if (response.getStatus() != null) {
			if (response.getStatus().getResult() != null) {
				log.setResult(response.getStatus().getResult().value());
			}

			if (response.getStatus().getErrors() != null) {
				if (response.getStatus().getErrors().getError() != null) {
					String errorDescription = null;
					for (BusinessError businessError : response.getStatus().getErrors().getError()) {
						if (errorDescription == null) {
							errorDescription = businessError.getMessage();
						} else {
							errorDescription += "|" + businessError.getMessage();
						}
					}
					// The description is set only when it is non-empty, so an empty error list
					// leaves the field unchanged.
					if (StringUtils.isNotEmpty(errorDescription)) {
						log.setErrorDescription(errorDescription);
					}
				}
			}
		}

		callsLogManager.finish(log, MethodExecutionContextTreadLocal.get());
	}

	@Override
	public RegisterCollateralsResponse registerCollaterals(RegisterCollateralsRequest registerCollateralsRequest)
			throws CollateralManagingServiceFault {
        // A missing property turns logging off. Any value other than "true" (compared ignoring
        // case) also turns it off.
        String boolAsString = ApplicationProperties.getProperty("log_inbound_registerCollaterals");
        Boolean log = boolAsString != null ? new Boolean(boolAsString) : Boolean.FALSE;
        RegisterCollateralsResponse response;
        if(log) {
            // If processing throws, the entry is closed with the fault message as its error
            // description and without a response.
            MethodExecutionContextTreadLocal.set(new MethodExecutionContext(User.SYSTEM_USER));
            // The context set just above must be in place first, because starting the entry reads
            // it.
            InboundCallsLog l = startInboundCallsLog(registerCollateralsRequest);
            try {
                // The open entry is passed on, so the manager receives the same record that is
                // finished below.
                response = registerCollateralsDoProcess(registerCollateralsRequest, l);
            } catch (CollateralManagingServiceFault e) {
                // Only the declared fault needs catching here, because
                // registerCollateralsDoProcess converts every other throwable into that fault.
                l.setErrorDescription(e.getMessage());
                callsLogManager.finish(l, MethodExecutionContextTreadLocal.get());
                throw e;
            }
            finishInboundCallsLog(l, response);
        } else {
            // When logging is off, no entry is created and null is passed as the log.
            response = registerCollateralsDoProcess(registerCollateralsRequest, null);
        }
		return response;
	}

    /**
     * Times the manager call and normalizes failures. The declared fault passes through unchanged,
     * and a throwable whose direct cause is that fault is unwrapped. Anything else becomes a new
     * fault whose message, error message and reason are all the throwable's message. The duration
     * is logged in finally, so it is recorded on success and on failure.
     */
    private RegisterCollateralsResponse registerCollateralsDoProcess(RegisterCollateralsRequest registerCollateralsRequest, InboundCallsLog l) throws CollateralManagingServiceFault {
        long time = System.currentTimeMillis();
        try {
            // This replaces any context set earlier with a new system-user context, so both the
            // logged and the unlogged paths run with one.
            MethodExecutionContextTreadLocal.set(new MethodExecutionContext(User.SYSTEM_USER));
            return serviceManager.registerCollaterals(registerCollateralsRequest, l);
        } catch (CollateralManagingServiceFault e) {
            throw e;
        } catch (Throwable t) {
            if (t.getCause() instanceof CollateralManagingServiceFault) {
                throw (CollateralManagingServiceFault) t.getCause();
            } else {
                CSFault csFault = new CSFault();
                csFault.setErrorMessage(t.getMessage());
                csFault.setErrorReason(t.getMessage());
                throw new CollateralManagingServiceFault(t.getMessage(), csFault);
            }
        } finally {
            // For example, a call taking 120 ms logs "Total execution time: 120ms".
            LOG.debug(String.format("Total execution time: %sms", System.currentTimeMillis() - time));
        }
    }

	@Override
	public SetModelStateResponse setModelState(SetModelStateRequest setModelStateRequest)
			throws CollateralManagingServiceFault {
		try {
			// Unlike registerCollaterals, this context is built from the numeric value -1 instead
			// of the system user constant.
			MethodExecutionContextTreadLocal.set(new MethodExecutionContext(-1l));
			return serviceManager.setModelState(setModelStateRequest);
		} catch (Throwable t) {
			// A fault thrown directly or wrapped one level deep is rethrown as is. Anything else
			// becomes a fault with the cause's message (or its own without a cause) and an empty CSFault.
			if (t instanceof CollateralManagingServiceFault) {
				throw (CollateralManagingServiceFault) t;
			} else if (t.getCause() instanceof CollateralManagingServiceFault) {
				throw (CollateralManagingServiceFault) t.getCause();
			} else {
				throw new CollateralManagingServiceFault(t.getCause() != null ? t.getCause().getMessage() : t.getMessage(), new CSFault());
			}
		}
	}

	@Override
	public ReplaceProductResponse replaceProduct(ReplaceProductRequest replaceProductRequest)
			throws CollateralManagingServiceFault {
		return null;
	}

	/**
	 * Marshals the request as formatted XML inside an element named "request", whose namespace is
	 * the request class name. A new JAXBContext is built on each call. On a JAXB error the error
	 * is logged and null is returned, so the log entry then gets no request XML.
	 */
	private String convertRequestToXml(RegisterCollateralsRequest request) {
		QName REQUEST_QNAME = new QName(
				"cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest",
				"request");
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(RegisterCollateralsRequest.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			JAXBElement<RegisterCollateralsRequest> root = new JAXBElement<RegisterCollateralsRequest>(REQUEST_QNAME,
					RegisterCollateralsRequest.class, request);

			StringWriter xml = new StringWriter();
			jaxbMarshaller.marshal(root, xml);
			return xml.toString();
		} catch (JAXBException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	
    /**
     * Works like the request conversion but wraps the response in an element named "response". It
     * returns null when marshalling fails.
     */
    private String convertResponseToXml(RegisterCollateralsResponse response) {
        QName RESPONSE_QNAME = new QName("cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse", "response");
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(RegisterCollateralsResponse.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            JAXBElement<RegisterCollateralsResponse> root = new JAXBElement<RegisterCollateralsResponse>(RESPONSE_QNAME, RegisterCollateralsResponse.class, response);

            StringWriter xml = new StringWriter();
            jaxbMarshaller.marshal(root, xml);
            return xml.toString();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
