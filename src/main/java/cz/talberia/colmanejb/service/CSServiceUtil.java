/*
 * Builds the common service status objects. createBusinessError fills one error with its code,
 * severity, message and configured domain. getStatus folds a list of such errors into one overall
 * result.
 */
package cz.talberia.colmanejb.service;

import cz.talberia.colman_default.bom.service.BusinessError;
import cz.talberia.colman_default.bom.service.BusinessErrors;
import cz.talberia.colman_default.bom.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.service.CSServiceResult;
import cz.talberia.colman_default.bom.service.ObjectFactory;
import cz.talberia.colman_default.bom.service.Status;

import hu.appello.webdp.util.ApplicationProperties;

public class CSServiceUtil {

    public static final String DEFAULT_DOMAIN_NAME = "Colman";

	public static BusinessError createBusinessError(String errorCode, String errorMessage, CSBusinessErrorSeverity errorSeverity) {
		ObjectFactory objectFactory = new ObjectFactory();
		BusinessError businessError = objectFactory.createBusinessError();
		businessError.setCode(errorCode);
		businessError.setSeverity(errorSeverity);
		// Uses "Colman" when the integration domain property is not set.
		businessError.setDomain(ApplicationProperties.getPrefixedProperty("integration", "domain", DEFAULT_DOMAIN_NAME));
		businessError.setMessage(errorMessage);

		return businessError;
	}

	public static Status getStatus(BusinessErrors businessErrors) {
		ObjectFactory objectFactory = new ObjectFactory();
		Status status = objectFactory.createStatus();

		// Example: no errors gives OK; errors that are all non-E give WRN; a list such as
		// [warning, E] gives ERR, and the loop stops at the first E.
		if (!businessErrors.getError().isEmpty()) {
			CSServiceResult serviceResult = CSServiceResult.WRN; // initially express it is only warning
			for (BusinessError error : businessErrors.getError()) {
				if (CSBusinessErrorSeverity.E.equals(error.getSeverity())) { // if there is one error, express it as
					// error
					serviceResult = CSServiceResult.ERR;
					break;
				}
			}
			// The error list is attached only when it is non-empty.
			status.setErrors(businessErrors);
			status.setResult(serviceResult);
		} else {
			status.setResult(CSServiceResult.OK);
		}

		return status;
	}
}
