package cz.talberia.colmanejb.validation;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;

import java.util.Collection;

import javax.ejb.ApplicationException;

/**
 * With rollback = false, throwing this from an EJB does not mark the transaction for rollback.
 * Work done before the validation failure can still commit, and the caller gets the exception
 * unwrapped.
 */
@ApplicationException(rollback = false)
public class ValidationExceptionNonRollbacking extends ValidationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public ValidationExceptionNonRollbacking() {
		super();
	}

	/**
	 * Constructor with validation results
	 * 
	 * @param validationResults
	 *            validation results to be added
	 */
	public ValidationExceptionNonRollbacking(Collection<? extends ValidationResult> validationResults) {
		// Unchecked cast to the exact type the super constructor takes. No copy is made here.
		super((Collection<ValidationResult>) validationResults);
	}

	/**
	 * Constructor with one validation message
	 * 
	 * @param validationMessageUnivId
	 *            univ id
	 * @param isWarning
	 *            warning flag
	 * @param messagePatameters
	 *            parameters
	 */
	public ValidationExceptionNonRollbacking(String validationMessageUnivId, boolean isWarning, String... messagePatameters) {
		super(validationMessageUnivId, isWarning, messagePatameters);
	}


	/**
	 * Constructor with one validation result
	 *
	 * @param validationResult
	 *            validation result
	 */
	public ValidationExceptionNonRollbacking(ValidationResult validationResult) {
		super(validationResult);
	}

}
