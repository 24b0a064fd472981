package cz.talberia.colman.integration.utils;

import cz.talberia.integration.CSValidationException;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.BaseException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error handling of the calls to the ESB's services.
 */
public final class ErrorHandlerUtil {

	private static final Logger logger = LoggerFactory.getLogger(ErrorHandlerUtil.class);

	private ErrorHandlerUtil() {
	}

	/**
	 * @return a runtime exception with the message, to be thrown by the caller
	 */
	public static RuntimeException createRuntimeException(String message) {
		return new BaseException(message);
	}

	/**
	 * @return the exception itself when it is a runtime exception (so a business exception keeps
	 *         its type), otherwise a runtime exception wrapping it
	 */
	public static RuntimeException createRuntimeException(Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new BaseException(e);
	}

	/**
	 * Logs a failed call of a service. A validation error meant for the user is thrown on as it is;
	 * for any other exception the method returns and the caller throws its own error.
	 */
	public static void exceptionHandling(Exception e, String serviceName) {
		logger.error("Error calling service " + serviceName + ": " + e.getMessage(), e);
		if (e instanceof ValidationException) {
			throw (ValidationException) e;
		}
		if (e instanceof hu.appello.webdp.api.exception.ValidationException) {
			throw (hu.appello.webdp.api.exception.ValidationException) e;
		}
	}

	/**
	 * @return a warning the user can accept: the message univ with the reason of the failure as
	 *         its parameter
	 */
	public static ValidationException convertToWarning(String univ, CSValidationException e) {
		List<ValidationResult> results = new ArrayList<ValidationResult>();
		results.add(new ValidationResult(univ, true, new Object[] { e.getMessage() }));
		return new ValidationException(results);
	}
}
