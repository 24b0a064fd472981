/*
 * Acts as a JAX-WS SOAP handler around service endpoints. On an inbound request it decodes the
 * backend service header, maps its trnuser to a user id (falling back to the system user) and
 * stores a MethodExecutionContext for that id; it then keeps the request's SOAP header in the
 * message context. On the outbound response it reads that stored header back, reuses its
 * backendServiceHeader element after filling in missing trnSrc and trnSrcName and setting trnDate,
 * and appends it to the response header. The outbound pass therefore depends on the inbound pass
 * having run on the same message context. handleMessage does not call the username/password check.
 */
package cz.talberia.colmanejb.service;

import com.google.common.collect.Lists;

import cz.talberia.colman.integration.logging.SoapHandlerException;
import cz.talberia.colman.integration.utils.BackendServiceHeader;
import cz.talberia.colman.integration.utils.BackendServiceHeaderDecoder;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOAP header handler for incoming SOAP services.
 * Sets the executing user from the backend service header of each incoming request
 * and adds the backend service header to each outgoing response.
 *
 */
public class CSServiceHeaderHandler implements SOAPHandler<SOAPMessageContext> {

	/**
	 * Message-context key for the stored request header; the class-name prefix keeps it apart from
	 * other properties in the same context.
	 */
	private static final String MESSAGE_CONTEXT_REQUEST_HEADER = CSServiceHeaderHandler.class.getName() + "-header";

	/**
	 * Technical header values
	 */
	private static final String TECHNICAL_USERNAME = ApplicationProperties.getPrefixedProperty("integration", "technicaluser.username");
	private static final String TECHNICAL_PASSWORD = ApplicationProperties.getPrefixedProperty("integration", "technicaluser.password");
	/**
	 * Written into the response header only when the request's backendServiceHeader has no trnSrc
	 * or trnSrcName element.
	 */
	private static final String TRNSCR_VALUE = ApplicationProperties.getPrefixedProperty("integration", "webservice.trnsrc");
	private static final String TRNSCRNAME_VALUE = ApplicationProperties.getPrefixedProperty("integration", "webservice.trnsrcname");

	/**
	 * Comma-separated login names, read once when the class loads and parsed into ignoredTrnUsers
	 * by the constructor.
	 */
	private static final String IGNORED_TRNUSERS = ApplicationProperties.getPrefixedProperty("integration", "ignored_trn_users");

	public static final String HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL = "http://talberia.cz/BOM/v02/service/Technical";

	/**
	 * Holds trimmed, lower-cased names; inbound lookups compare the lower-cased trnuser against
	 * these entries.
	 */
	private List<String> ignoredTrnUsers = Lists.newCopyOnWriteArrayList();

	private BackendServiceHeaderDecoder backendHeaderDecoder = new BackendServiceHeaderDecoder();

	/**
	 * Named after the runtime class plus ".service", so a subclass logs under its own name.
	 */
	private Logger logger = LoggerFactory.getLogger(generateLoggerName());

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static ThreadLocal<DateFormat> standardDateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	};

	public CSServiceHeaderHandler() {
		if (IGNORED_TRNUSERS != null) {
			// Example: "Batch, SYS " becomes "batch" and "sys". An empty property yields one ""
			// entry, which never matches because empty trnusers are rejected before the list is
			// checked.
			for (String ignoredUser : IGNORED_TRNUSERS.split(",")) {
				ignoredTrnUsers.add(ignoredUser.trim().toLowerCase());
			}
		}
	}

	public static DateFormat getStandardDateFormat() {
		return standardDateFormat.get();
	}

	private String generateLoggerName() {
		return this.getClass() + ".service";
	}

	/**
	 * Adds a fault to the given SOAP message and throws it as a SOAPFaultException.
	 *
	 * @param msg   original SOAP message
	 * @param reason reason for this error (fault string of the SOAPFault)
	 */
	private void generateSOAPErrMessage(SOAPMessage msg, String reason) {
		// Never returns normally: it throws a SOAPFaultException carrying the new fault, or a
		// BaseException if building the fault fails.
		try {

			SOAPBody soapBody;
			soapBody = msg.getSOAPPart().getEnvelope().getBody();
			SOAPFault soapFault = soapBody.addFault();
			soapFault.setFaultString(reason);

			throw new SOAPFaultException(soapFault);
		} catch (SOAPException e) {
			throw new BaseException("Soap error", e);
		}

	}

	/**
	 * Validation USERNAME PASSWORD header
	 *
	 * @param messageContext
	 * @return
	 */
	protected boolean validateInboundMessageMWHeader(SOAPMessageContext messageContext) {
		boolean result = true;

		Map httpRequestHeaders = (Map) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);

		// Both values default to empty, so a missing HTTP header still reaches the
		// technical-credential comparison and fails there.
		String username = "";
		String password = "";
		List<String> userNameList = (List<String>) httpRequestHeaders.get(BindingProvider.USERNAME_PROPERTY);
		List<String> passwordList = (List<String>) httpRequestHeaders.get(BindingProvider.PASSWORD_PROPERTY);
		if (userNameList != null && !userNameList.isEmpty()) {
			username = userNameList.get(0);
			if (StringUtils.isEmpty(username)) {
				generateSOAPErrMessage(messageContext.getMessage(), "Missing USERNAME_PROPERTY");
				result = false;
			}
		}

		if (passwordList != null && !passwordList.isEmpty()) {
			password = passwordList.get(0);
			if (StringUtils.isEmpty(password)) {
				generateSOAPErrMessage(messageContext.getMessage(), "Missing PASSWORD_PROPERTY");
				result = false;
			}
		}

		// Both values must equal the configured technical user's username and password; any
		// mismatch raises the "Invalid username or password" fault.
		if (!TECHNICAL_USERNAME.equals(username) || !TECHNICAL_PASSWORD.equals(password)) {
			generateSOAPErrMessage(messageContext.getMessage(), "Invalid username or password");
			result = false;
		}

		return result;
	}

	/**
	 * Builds a new User from the "trnuser" system property: the login name doubles as the display
	 * name, the password is empty and the language comes from default_language.
	 */
	public static User getTrnUser() {
		SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
		String userName = systemPropertyManager.getPropertyValueAsString("cscollateral", "serviceParameter", "trnuser");
		return new User(userName, "", userName, ApplicationProperties.getProperty("default_language"));
	}

	/**
	 * Handles inbound message.
	 *
	 * @param messageContext
	 * @throws SOAPException
	 */
	private void handleInboundMessage(SOAPMessageContext messageContext) throws SOAPException {
		BackendServiceHeader mwHeader = backendHeaderDecoder.decodeFromSoapMessage(messageContext.getMessage());
		// Stays the system user when the header is missing, trnuser is empty or ignored, or no
		// user has that login name.
		Long userId = User.SYSTEM_USER;
		// trnuser is lower-cased for both the ignore check and the login lookup, so "ABC" and
		// "abc" resolve to the same user.
		if (mwHeader != null && !StringUtils.isEmpty(mwHeader.getTrnuser()) && !ignoredTrnUsers.contains(mwHeader.getTrnuser().toLowerCase())) {
			logger.debug("mwHeader user: {}", mwHeader.getTrnuser().toLowerCase());
			User user = EJBHelper.getInstance().getEjb(UserManager.class).findUserByLoginName(mwHeader.getTrnuser().toLowerCase());
			if (user != null) {
				userId = user.getId();
			}
		} else {
			logger.debug("mwHeader is null");
		}
		// Set before the endpoint method runs, so business code on this thread sees the resolved
		// user id.
		MethodExecutionContextTreadLocal.set(new MethodExecutionContext(userId));
		// keep request SOAP header for later usage
		messageContext.put(MESSAGE_CONTEXT_REQUEST_HEADER, messageContext.getMessage().getSOAPPart().getEnvelope().getHeader());
	}

	/**
	 * Takes the first backendServiceHeader in the technical namespace. If it is absent, or not a
	 * SOAPElement, the method returns null and the response gets no backend header. The request
	 * element is changed in place and returned.
	 */
	private SOAPElement createResponseBackendHeader(SOAPHeader requestSoapHeader) throws SOAPException {

		SOAPElement result = null;
		Node mwHeaderNode = requestSoapHeader.getElementsByTagNameNS(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "backendServiceHeader").item(0);

		if (mwHeaderNode instanceof SOAPElement) {
			// Taken once, so an added trnDate and an overwritten trnDate carry the same timestamp,
			// in yyyy-MM-dd HH:mm:ss.SSS form.
			String trndateValue = getStandardDateFormat().format(new Date());

			result = (SOAPElement) mwHeaderNode;

			NodeList trnsrcNodeList = result.getElementsByTagNameNS(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "trnSrc");
			if (trnsrcNodeList == null || trnsrcNodeList.getLength() == 0) {
				SOAPElement trnsrcElement = result.addChildElement(new QName(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "trnSrc"));
				trnsrcElement.setTextContent(TRNSCR_VALUE);
			}

			NodeList trnsrcnameNodeList = result.getElementsByTagNameNS(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "trnSrcName");
			if (trnsrcnameNodeList == null || trnsrcnameNodeList.getLength() == 0) {
				SOAPElement trnsrcnameElement = result.addChildElement(new QName(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "trnSrcName"));
				trnsrcnameElement.setTextContent(TRNSCRNAME_VALUE);
			}

			// set new trndate value to header
			NodeList trndateNodeList = result.getElementsByTagNameNS(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "trnDate");
			if (trndateNodeList == null || trndateNodeList.getLength() == 0) {
				SOAPElement trndateElement = result.addChildElement(new QName(HTTP_CSAS_CZ_BOM_V02_SERVICE_TECHNICAL, "trnDate"));
				trndateElement.setTextContent(trndateValue);
			} else {
				// Only the first existing trnDate is overwritten.
				trndateNodeList.item(0).setTextContent(trndateValue);
			}
		}
		return result;
	}

	/**
	 * Handles outbound message.
	 *
	 * @param messageContext
	 * @throws SOAPException
	 */
	private void handleOutboundMessage(SOAPMessageContext messageContext) throws SOAPException {
		// SOAP request header for backend service
		SOAPHeader requestSoapHeader = (SOAPHeader) messageContext.get(MESSAGE_CONTEXT_REQUEST_HEADER);
		// create SOAP response header for backend service
		SOAPHeader responseSoapHeader = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
		// Responses without a SOAP header get an empty one first, so the backend header always has
		// a parent.
		if (responseSoapHeader == null) {
			responseSoapHeader = messageContext.getMessage().getSOAPPart().getEnvelope().addHeader();
		}

		// Any failure here, including a missing stored request header, is logged and swallowed, so
		// the response still goes out without the backend header.
		try {
			SOAPElement header = createResponseBackendHeader(requestSoapHeader);
			if (header != null) {
				responseSoapHeader.addChildElement(header);
			}

		} catch (Exception e) {
			logger.error("Outbound message handling error: ", e);
		}
	}

	@Override
	public Set<QName> getHeaders() {
		// No header names are declared to the runtime.
		return null;
	}

	/**
	 * Dispatch inbound/outbound message to be processed.
	 *
	 * @see javax.xml.ws.handler.Handler#handleMessage(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public boolean handleMessage(SOAPMessageContext messageContext) {
		// JAX-WS sets this to true for responses leaving the endpoint and false for incoming
		// requests.
		Boolean outboundProperty = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		try {
			if (outboundProperty) {
				handleOutboundMessage(messageContext);
			} else {
				handleInboundMessage(messageContext);
			}

		} catch (SOAPException e) {
			// Checked SOAPExceptions from either direction are rethrown as the unchecked
			// SoapHandlerException.
			throw new SoapHandlerException("SOAP handler processing failed.", e);
		}

		// Returning true lets the handler chain and the endpoint continue normally.
		return true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		// Returning false ends fault processing by the handlers that follow in the chain.
		return false;
	}

	@Override
	public void close(MessageContext context) {
	}
}
