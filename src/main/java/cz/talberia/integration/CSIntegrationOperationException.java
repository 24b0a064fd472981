package cz.talberia.integration;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.ApplicationException;

/**
 * A service of the ESB answered with the result ERR. It holds the business errors of the answer
 * (code, domain and message of each) and gives them as a ValidationException for the user.
 * <p>
 * The answers of the different contracts carry their errors in classes of their own, all of the
 * same form: a list {@code getError()} (or the list itself) of items with {@code getCode()}, {@code getDomain()} and
 * {@code getMessage()}. They are read by those names.
 */
@ApplicationException(rollback = true)
public class CSIntegrationOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** One business error of an answer. */
	private static class ServiceError implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final String domain;
		private final String code;
		private final String message;

		ServiceError(String domain, String code, String message) {
			this.domain = domain;
			this.code = code;
			this.message = message;
		}

		@Override
		public String toString() {
			return String.format("%s %s %s", domain == null ? "" : domain, code == null ? "" : code, message == null ? "" : message);
		}
	}

	private final String serviceName;
	private final List<ServiceError> errors;

	/**
	 * @param businessErrors the errors element of the answer's status (may be null)
	 * @param serviceName    the called service operation
	 */
	public CSIntegrationOperationException(Object businessErrors, String serviceName) {
		this(readErrors(businessErrors), serviceName);
	}

	private CSIntegrationOperationException(List<ServiceError> errors, String serviceName) {
		super(serviceName + " error: " + errors);
		this.serviceName = serviceName;
		this.errors = Collections.unmodifiableList(errors);
	}

	/**
	 * @return a ValidationException with one "cscollateral/webserviceErrorSimple" result per error
	 *         (or one naming the service when the answer held none)
	 */
	public ValidationException getValidationException() {
		List<ValidationResult> results = new ArrayList<ValidationResult>();
		for (ServiceError error : errors) {
			results.add(new ValidationResult("cscollateral/webserviceErrorSimple", error.toString()));
		}
		if (results.isEmpty()) {
			results.add(new ValidationResult("cscollateral/webserviceErrorSimple", serviceName));
		}
		return new ValidationException(results);
	}

	private static List<ServiceError> readErrors(Object businessErrors) {
		List<ServiceError> result = new ArrayList<ServiceError>();
		if (businessErrors == null) {
			return result;
		}
		Object list = businessErrors instanceof Iterable ? businessErrors : get(businessErrors, "getError");
		if (list instanceof Iterable) {
			for (Object item : (Iterable<?>) list) {
				if (item != null) {
					result.add(new ServiceError(text(get(item, "getDomain")), text(get(item, "getCode")), text(get(item, "getMessage"))));
				}
			}
		}
		return result;
	}

	private static Object get(Object target, String getter) {
		try {
			Method method = target.getClass().getMethod(getter);
			return method.invoke(target);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}
}
