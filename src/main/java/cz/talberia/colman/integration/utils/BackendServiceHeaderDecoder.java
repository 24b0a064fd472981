package cz.talberia.colman.integration.utils;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

/**
 * Reads the ESB's message header from a SOAP message. The header element is either the backend
 * service header ({@code backendServiceHeader}, children {@code msgUid}, {@code trnSrc},
 * {@code trnSrcName}, {@code trnUid}, {@code trnUser}, {@code trnDate}) or the middleware header
 * the service wrappers send ({@code MWHeader}, children {@code msguid}, {@code trnsrc},
 * {@code trnsrcname}, {@code trnuid}, {@code trnuser}); names are matched without regard to case
 * and namespace.
 */
public class BackendServiceHeaderDecoder {

	private static final String[] HEADER_NAMES = { "backendServiceHeader", "MWHeader" };

	/**
	 * @return the header of the message, or null when the message has none
	 */
	public BackendServiceHeader decodeFromSoapMessage(SOAPMessage message) throws SOAPException {
		if (message == null) {
			return null;
		}
		SOAPHeader soapHeader = message.getSOAPHeader();
		if (soapHeader == null) {
			return null;
		}
		SOAPElement headerElement = findHeaderElement(soapHeader);
		if (headerElement == null) {
			return null;
		}
		BackendServiceHeader header = new BackendServiceHeader();
		Iterator<?> children = headerElement.getChildElements();
		while (children.hasNext()) {
			Object child = children.next();
			if (!(child instanceof SOAPElement)) {
				continue;
			}
			SOAPElement element = (SOAPElement) child;
			String name = localName(element).toLowerCase();
			String value = element.getTextContent() != null ? element.getTextContent().trim() : null;
			switch (name) {
				case "msguid":
					header.setMsguid(value);
					break;
				case "trnsrc":
					header.setTrnsrc(value);
					break;
				case "trnsrcname":
					header.setTrnsrcname(value);
					break;
				case "trnuid":
					header.setTrnuid(value);
					break;
				case "trnuser":
					header.setTrnuser(value);
					break;
				case "trndate":
					header.setTrndate(value);
					break;
				default:
					break;
			}
		}
		return header;
	}

	private SOAPElement findHeaderElement(SOAPHeader soapHeader) {
		Iterator<?> elements = soapHeader.getChildElements();
		while (elements.hasNext()) {
			Object element = elements.next();
			if (element instanceof SOAPElement && ((Node) element).getNodeType() == Node.ELEMENT_NODE) {
				String name = localName((SOAPElement) element);
				for (String headerName : HEADER_NAMES) {
					if (headerName.equalsIgnoreCase(name)) {
						return (SOAPElement) element;
					}
				}
			}
		}
		return null;
	}

	private static String localName(SOAPElement element) {
		return element.getLocalName() != null ? element.getLocalName() : element.getElementName().getLocalName();
	}
}
