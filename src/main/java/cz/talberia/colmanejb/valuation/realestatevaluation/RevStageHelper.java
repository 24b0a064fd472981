/*
 * Reads a JAX-WS SOAP message context and extracts pushEvaluationStateRequest data. The
 * constructor does all the work and the getters only expose the result. The request flag becomes
 * true only when the WSDL service and operation local names match. After that, the transaction
 * number is taken from the backend header, and assetId, evaluationId and state from the first
 * matching body element. A SOAP body error or an unparsable evaluationId clears the flag again. An
 * unparsable header number is only logged.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import cz.talberia.colman.integration.utils.BackendServiceHeader;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public final class RevStageHelper {

    private String assetId;

    private Long evaluationId;

    private String evaluationState;

    private Long trnuid;

    private String reqId;

    /**
     * Stays false for a null context, a non-matching service or operation, or a body or
     * evaluationId failure; callers check it before using the other getters.
     */
    private boolean isPushEvaluationStateRequest = false;

    private static final String SERVICE_NAME = "RECollateralEvaluationServiceImplService";

    private static final String OPERATION_NAME = "pushEvaluationState";

    private static final String ROOT_ELEMENT_NAME = "pushEvaluationStateRequest";

    private Logger logger = LoggerFactory.getLogger(RevStageHelper.class);

    public RevStageHelper(SOAPMessageContext messageContext, BackendServiceHeader mwHeader) {
        if (messageContext == null) {
            return;
        }

        // Must run first: for any other operation, header and body are never read and every field
        // stays null.
        calculateIfPushEvaluationStateRequest(messageContext);
        if (!isPushEvaluationStateRequest) {
            return;
        }

        processHeader(mwHeader);
        try {
            // getSOAPBody can throw SOAPException; the catch then marks the request as not a push
            // request.
            processSoapMessageBody(messageContext.getMessage().getSOAPBody());
        } catch (SOAPException e) {
            isPushEvaluationStateRequest = false;
            logger.error(e.getMessage(), e);
        }
    }

    private void processSoapMessageBody(SOAPBody body) {
        SOAPBodyElement pushEvaluationStateRequestElement = null;

        // SAAJ child iterators also return text nodes, so only element nodes are inspected.
        Iterator it = body.getChildElements();
        while (it.hasNext()) {
            Node node = (Node) it.next();

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Matches by local name only, ignoring namespace; the first matching element wins.
                if (ROOT_ELEMENT_NAME.equals(((SOAPBodyElement) node).getLocalName())) {
                    pushEvaluationStateRequestElement = (SOAPBodyElement) node;
                    break;
                }
            }
        }

        // With no such element, the flag stays true while assetId, evaluationId and state stay
        // null.
        if (pushEvaluationStateRequestElement == null) {
            return;
        }

        it = pushEvaluationStateRequestElement.getChildElements();
        while (it.hasNext()) {
            Node node = (Node) it.next();

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                SOAPElement element = (SOAPElement) node;
                // Unknown child names are ignored; a name that appears twice keeps its last value.
                switch(element.getLocalName()) {
                    case "assetId":
                        assetId = element.getValue();
                        break;
                    case "evaluationId":
                        try {
                            // A non-numeric value clears the flag and leaves evaluationId null,
                            // but the loop still reads the remaining children.
                            evaluationId = Long.parseLong(element.getValue());
                        } catch (NumberFormatException e) {
                            isPushEvaluationStateRequest = false;
                            logger.error(e.getMessage(), e);
                        }
                        break;
                    case "state":
                        evaluationState = element.getValue();
                        break;
                }
            }
        }
    }

    private void processHeader(BackendServiceHeader mwHeader) {
        if (mwHeader == null) {
            return;
        }

        try {
            if (mwHeader.getTrnuid() != null) {
                // A null trnuid is skipped; a non-numeric one is only logged, leaving trnuid null
                // and the flag unchanged.
                trnuid = Long.parseLong(mwHeader.getTrnuid());
            }
        } catch (NumberFormatException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void calculateIfPushEvaluationStateRequest(SOAPMessageContext messageContext) {
        // Standard JAX-WS context properties; either may be null, for example outside a
        // WSDL-described endpoint, which leaves the flag false.
        QName service = (QName) messageContext.get(MessageContext.WSDL_SERVICE);
        QName operation = (QName) messageContext.get(MessageContext.WSDL_OPERATION);

        if (service == null || operation == null) {
            return;
        }

        // Compares local parts only, so the namespaces of service and operation do not matter.
        if (SERVICE_NAME.equals(service.getLocalPart())  && OPERATION_NAME.equals(operation.getLocalPart())) {
            isPushEvaluationStateRequest = true;
        }
    }

    public String getAssetId() {
        return assetId;
    }

    public Long getEvaluationId() {
        return evaluationId;
    }

    public String getEvaluationState() {
        return evaluationState;
    }

    public Long getTrnuid() {
        return trnuid;
    }

    public String getReqId() {
        return reqId;
    }

    public boolean isPushEvaluationStateRequest() {
        return isPushEvaluationStateRequest;
    }
}
