/*
 * Base class for web service client wrappers that prepares each call with credentials, a logging
 * handler and a custom SOAP header. The constructor reads user name, password, transaction source,
 * source name and destination URL from "integration"-prefixed properties keyed by the service
 * interface's simple name, and looks up the sequence manager. Subclasses call setMessageHeader
 * before each operation; it generates a message id, records it in the thread's
 * MethodExecutionContext and sets the outbound headers on the port. After the call, subclasses
 * pass the response status to errorHandling, which throws a runtime exception when the status
 * reports an error.
 */
package cz.talberia.colmanejb.esbintegration;

import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.Headers;
import com.sun.xml.ws.developer.WSBindingProvider;

import cz.talberia.bom.v03.service.technical.ENServiceResult;
import cz.talberia.colman.integration.logging.ClientLoggingHandler;
import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman_default.bom.service.CSServiceResult;
import cz.talberia.colman_default.bom.service.Status;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.CreateCaseResponse;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.integration.CSIntegrationOperationException;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bazova trida wraperu jednotlivych sluzeb  
 * Nastavuje komunikacni protokol s ESB.
 * 
 *
 * @param <T> trida sluzby 
 */
public class ServiceWrapper<T> {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceWrapper.class.getName());
	
	/**
	 * Fixed reference day for the day count that prefixes every message id.
	 */
	private final DateTime DATE_FROM = new DateTime(2000, 1, 1, 0, 0);
	protected final String USERNAME;
	private final String PASSWORD;
	protected final String TRNSRC;
	protected final String TRNSRCNAME;
	private final String ENDPOINT_ADDRESS;
	protected CSSequenceManager sequenceManager;
	protected T service;
	private Class<T> clazz;
	
	
	/**
	 * Konstruktor
	 *
	 * @param clazz trida sluzby
	 * @param service sluzba 
	 */
	@SuppressWarnings("unchecked")
	public ServiceWrapper(Class<T> clazz, T service){
        this.clazz = clazz;
        setService(service);
		sequenceManager = EJBHelper.getInstance().getEjb(CSSequenceManager.class);
		// Keys are built from the interface's simple name, so for IAMService the user name is read
		// from "IAMService.username"; a missing TRNSRCNAME only omits its header element.
		USERNAME = ApplicationProperties.getPrefixedProperty("integration", clazz.getSimpleName()+".username");
		PASSWORD = ApplicationProperties.getPrefixedProperty("integration", clazz.getSimpleName()+".password");
        TRNSRC = ApplicationProperties.getPrefixedProperty("integration", clazz.getSimpleName()+".trnsrc");
        TRNSRCNAME = ApplicationProperties.getPrefixedProperty("integration", clazz.getSimpleName()+".trnsrcname");
        ENDPOINT_ADDRESS = ApplicationProperties.getPrefixedProperty("integration", clazz.getSimpleName()+".destinationURL");
	}
	
	public T getService() {
		return service;
	}

	protected void setService(T service) {
		this.service = service;
	}

	/**
	 * Vyplni hlavicku pro volani sluzby.  
	 */
	protected void setMessageHeader(){
		// Same as setMessageHeaderAndReturnMsgUid, except that the generated id is discarded.
		setMessageHeader(false, false);
	}

	/**
	 * Vyplni hlavicku pro volani sluzby a vraci hodnotu vygenerovaneho puvodniho msguid.
	 * 
	 * @return puvodni vygenerovane msguid 
	 */
	protected String setMessageHeaderAndReturnMsgUid(){
		return setMessageHeader(false, false);
	}

    
	/**
	 * Vyplni hlavicku pro volani sluzby a vraci hodnotu vygenerovaneho puvodniho msguid.
     *
	 * @param  noLogging indicates if soap logging is disabled
	 * @param useCallbackUser - takes trnuser from mdc property callbackUserName
     * @return puvodni vygenerovane msguid 
	 */
    protected String setMessageHeader(boolean noLogging, boolean useCallbackUser){

		// The message id is the day count since DATE_FROM followed by the next sequence value as
		// text; for example, 9000 days and sequence value "123" give "9000123".
		int  days = Days.daysBetween(DATE_FROM, new DateTime()).getDays();
		
		String msgNum = sequenceManager.seqNextInterfaceMessageValue();
		String msguid = days + "" + msgNum; 
		
    	try {

    		// With no context on the thread the id goes only into the header; with a context, a
    		// missing parameter map is created first so the puts cannot fail on null.
    		if(MethodExecutionContextTreadLocal.get() != null){
		    	if(MethodExecutionContextTreadLocal.get().getMethodExecutionParameters() == null){
					MethodExecutionContextTreadLocal.get().setMethodExecutionParameters(new HashMap<String, String>());
				}
				MethodExecutionContextTreadLocal.get().getMethodExecutionParameters().put("MSG_UID",msguid);
				MethodExecutionContextTreadLocal.get().getMethodExecutionParameters().put("ENDPOINT_ADDRESS",ENDPOINT_ADDRESS);
    		}

        	// The port must implement both BindingProvider and WSBindingProvider, as the casts
        	// here and below assume; credentials go into the request context as the standard user
        	// name and password properties.
        	BindingProvider bp = (BindingProvider)service;
			Map<String, Object> context = ((BindingProvider)service).getRequestContext();
			
			context.put(BindingProvider.USERNAME_PROPERTY, USERNAME);
			context.put(BindingProvider.PASSWORD_PROPERTY, PASSWORD);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			List<Handler> handlerChain = new ArrayList<Handler>(bp.getBinding().getHandlerChain());
			// The logging handler is added only when the chain is empty, so repeated calls on one
			// port do not stack handlers, and noLogging takes effect only on the call that
			// installs it.
			if(handlerChain.isEmpty()){
				handlerChain.add(new ClientLoggingHandler(clazz.getSimpleName(),noLogging));
			}
			bp.getBinding().setHandlerChain(handlerChain);

			// root elements
			Document doc = docBuilder.newDocument();
			Element root = doc.createElementNS("http://schemas.corp.example/mw/","MWHeader");
			
			doc.appendChild(root);
			Element elm = doc.createElementNS("http://schemas.corp.example/mw/","msguid");
			elm.appendChild(doc.createTextNode(msguid));
			root.appendChild(elm);
			
			elm = doc.createElementNS("http://schemas.corp.example/mw/","trnsrc");
			elm.appendChild(doc.createTextNode(TRNSRC));
			root.appendChild(elm);
			
			if (TRNSRCNAME != null) {
				elm = doc.createElementNS("http://schemas.corp.example/mw/", "trnsrcname");
				elm.appendChild(doc.createTextNode(TRNSRCNAME));
				root.appendChild(elm);
			}

			// trnuid repeats msguid, so both elements carry the same value.
			elm = doc.createElementNS("http://schemas.corp.example/mw/","trnuid");
			elm.appendChild(doc.createTextNode(msguid));
			root.appendChild(elm);
			
			elm = doc.createElementNS("http://schemas.corp.example/mw/","trnuser");
			elm.appendChild(doc.createTextNode(getUserLoginName(useCallbackUser)));
			root.appendChild(elm);

			WSBindingProvider wsbp = (WSBindingProvider) service;
	        Header mainHeader = Headers.create(root);
	        List<Header> headers = new ArrayList<Header>();
	        headers.add(mainHeader);
	         
	        Element header = getCustomHeader();
	        if(header != null){
				Header customeHeader =  Headers.create(header);
				headers.add(customeHeader);
	        }
	        
			// Replaces any headers set by an earlier call, so each call sends only the headers
			// built here.
			wsbp.setOutboundHeaders(headers);
			return msguid;
        } catch (ParserConfigurationException e) {
			logger.error("cannot create provider");
			// Credentials and context parameters set above stay in place, the outbound headers are
			// left as they were, and callers reading the return value get an empty id.
			return "";
        }
    }

	/**
	 * Chooses trnuser in this order: the login name of the context's user when that user is not
	 * SYSTEM_USER; otherwise, only when there is no context or no user id, the MDC value
	 * "userName"; then, if useCallbackUser is set and the MDC holds a non-empty
	 * "callbackUserName", that name overrides; finally, if still null, the "trnuser" system
	 * property. Example: a context holding SYSTEM_USER with useCallbackUser false skips the MDC
	 * and ends with the system property.
	 */
	public static String getUserLoginName(boolean useCallbackUser) {
		String userName = null;

		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		if(context != null && context.getUserId()!=null) {
			if(!context.getUserId().equals(User.SYSTEM_USER)) {
				UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
				User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
				userName = user.getLoginName();
			}
		} else {
			userName= MDC.get("userName");
		}
		if(useCallbackUser) {
			String callbackUserName = MDC.get("callbackUserName");
			if (StringUtils.isNotEmpty(callbackUserName)) {
				userName = callbackUserName;
			}
		}
		if(userName==null){
			userName =EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getPropertyValueAsString("cscollateral", "serviceParameter", "trnuser");
		}
		return userName;
	}

	/**
	 * metoda, ktera pro error identifikuje chybu ve response ze sluzby. Pripadna chyba je pak ulozena ve vyjimce.
	 */
	protected void errorHandling(Status status, String serviceName){
        // A null status or any result other than ERR passes silently; ERR wraps the status errors
        // and the service name in a CSIntegrationOperationException and throws the runtime
        // exception built from it.
        if(status != null 
        		&& CSServiceResult.ERR.equals(status.getResult())){
        	throw ErrorHandlerUtil.createRuntimeException(new CSIntegrationOperationException(status.getErrors(), serviceName));
        }
    }
	/**
	 * The overloads differ only in the Status type and the ERR constant each one compares against.
	 */
	protected void errorHandling(cz.talberia.bom.v03.service.technical.Status  status, String serviceName){
        if(status != null 
        		&& ENServiceResult.ERR.equals(status.getResult())){
        	throw ErrorHandlerUtil.createRuntimeException(new CSIntegrationOperationException(status.getErrors(), serviceName));
        }
    }
	protected void errorHandling(cz.talberia.colman_default.bom.v01.service.Status   status, String serviceName){
        if(status != null 
        		&& cz.talberia.colman_default.bom.v01.service.CSServiceResult.ERR.equals(status.getResult())){
        	throw ErrorHandlerUtil.createRuntimeException(new CSIntegrationOperationException(status.getErrors(), serviceName));
        }
    }
	protected void errorHandling(cz.talberia.colman_default.bom.v02.service.Status   status, String serviceName){
        if(status != null 
        		&& cz.talberia.colman_default.bom.v02.service.CSServiceResult.ERR.equals(status.getResult())){
        	throw ErrorHandlerUtil.createRuntimeException(new CSIntegrationOperationException(status.getErrors(), serviceName));
        }
    }
	protected void errorHandling(CreateCaseResponse.Status   status, String serviceName){
        if(status != null 
        		&& CSServiceResult.ERR.value().equals(status.getResult())){
        	throw ErrorHandlerUtil.createRuntimeException(new CSIntegrationOperationException(status.getErrors(), serviceName));
        }
    }

	/**
	 * Vraci volitelnou dalsi hlavicku pro volani sluzby; vychozi implementace zadnou nevraci.
	 */
	protected Element getCustomHeader() throws ParserConfigurationException{
		// Override to send a second header element; a non-null result is added after the main
		// header.
		return null;
	}

	/**
	 * Cenrální metoda pro logování chyby v komunikaci se službou.
	 * @param e
	 * @param serviceName
	 */
	protected void exceptionHandling(Exception e, String serviceName){
		ErrorHandlerUtil.exceptionHandling(e, serviceName);
	}
}
