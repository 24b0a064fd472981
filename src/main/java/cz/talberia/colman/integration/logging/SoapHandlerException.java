package cz.talberia.colman.integration.logging;

/**
 * A SOAP handler could not process a message.
 */
public class SoapHandlerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SoapHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
