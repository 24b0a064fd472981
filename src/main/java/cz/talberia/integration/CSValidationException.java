package cz.talberia.integration;

import javax.ejb.ApplicationException;

/**
 * Data from another system failed validation (e.g. a client unknown to CRM). It is a business
 * exception: it reaches the callers of a bean as it is and does not roll the transaction back, so
 * the caller may go on (e.g. turn it into a warning).
 */
@ApplicationException(rollback = false)
public class CSValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CSValidationException(String message) {
		super(message);
	}

	public CSValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
