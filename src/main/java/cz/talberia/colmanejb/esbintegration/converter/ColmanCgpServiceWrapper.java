/*
 * Looks up a loan by its evidence number through the CGP web service and returns the first party
 * relation found. convertGetProductInstancePosition builds the request and calls
 * getProductInstancePosition. That method sets the message header, calls the service and turns any
 * business errors in the response status into a ValidationException. createExceptionMessage builds
 * that exception's list, with one result per error.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpService;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpServiceFault;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpService_Service;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FullProductInstancePartyRelation;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.GetProductInstancePositionRequest;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.GetProductInstancePositionResponse;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ObjectFactory;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ProductInstanceRequest;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper pro service ColmanCgpService
 *
 */
public class ColmanCgpServiceWrapper extends ServiceWrapper<ColmanCgpService> {

	/**
	 * Konstruktor ColmanCgpServiceWrapper
	 */
	public ColmanCgpServiceWrapper() {
		super(ColmanCgpService.class, new ColmanCgpService_Service().getColmanCgpService());
	}


	/**
	 * Operace GetProductInstancePosition komunikující s MM (ColmanCgpService)
	 *
	 * @param getProductInstancePositionRequest
	 * @return the service response
	 * @throws ColmanCgpServiceFault
	 */
	public GetProductInstancePositionResponse getProductInstancePosition(GetProductInstancePositionRequest getProductInstancePositionRequest) throws ColmanCgpServiceFault {
		setMessageHeader();

		GetProductInstancePositionResponse response = getService().getProductInstancePosition(getProductInstancePositionRequest);
		// Any non-empty error list aborts the call, even if other parts of the response are
		// filled; a null response, status or error container passes through unchanged.
		if (response != null && response.getStatus() != null && response.getStatus().getErrors() != null && response.getStatus().getErrors().getError().size() > 0) {
			throw new ValidationException(createExceptionMessage(response.getStatus().getErrors()));
		}
		return response;
	}

	/**
	 * request for getProductInstancePosition
	 *
	 * @param loanNumber - correspondings with loanRealityIdentifier
	 * @return the request
	 */
	private GetProductInstancePositionRequest createGetProductInstancePositionRequest(String loanNumber) {
		cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ObjectFactory of = new cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ObjectFactory();
		GetProductInstancePositionRequest getProductInstancePositionRequest = of.createGetProductInstancePositionRequest();

		ProductInstanceRequest productInstanceRequest = of.createProductInstanceRequest();
		getProductInstancePositionRequest.setProductInstance(productInstanceRequest);
		productInstanceRequest.setEvidenceNumber(loanNumber);

		// Only the product instance itself is requested, without its slave product instances.
		getProductInstancePositionRequest.setSlaveProductInstances(false);

		return getProductInstancePositionRequest;
	}

	/**
	 * conversion to getProductInstancePositionRequest
	 *
	 * @param loanNumber
	 * @return the first party relation, or null if there is none
	 * @throws ColmanCgpServiceFault
	 */
	public FullProductInstancePartyRelation convertGetProductInstancePosition(String loanNumber) throws ColmanCgpServiceFault {
		GetProductInstancePositionRequest dataRequest = createGetProductInstancePositionRequest(loanNumber);
		// Business errors surface here as a ValidationException before any of the null checks
		// below run.
		GetProductInstancePositionResponse dataResponse = getProductInstancePosition(dataRequest);

		// No response, no relations element or an empty relation list all give null rather than an
		// exception.
		if (dataResponse == null
				|| dataResponse.getClientAgreementRelations() == null
				|| dataResponse.getClientAgreementRelations().getPartyProductInstanceRelation().size() == 0) {
			return null;
		}

		// Only the first relation is returned; any further relations in the list are dropped.
		return dataResponse.getClientAgreementRelations().getPartyProductInstanceRelation().get(0);
	}

	/**
	 * Builds one ValidationResult per business error, all with the same message key and the text
	 * "domain code message"; a null container or a null list gives an empty list.
	 */
	private static List<ValidationResult> createExceptionMessage(BusinessErrors businessErrors) {
		ArrayList<ValidationResult> ret = Lists.newArrayList();
		if (businessErrors == null || businessErrors.getError() == null) {
			return ret;
		}

		List<BusinessError> businessErrorArrayList = businessErrors.getError();
		for (BusinessError businessError : businessErrorArrayList) {
			// Null parts become empty strings, so domain "D", a null code and message "M" give "D
			// M" with two spaces.
			String msg = String.format("%s %s %s",
					ifNull(businessError.getDomain(), ""),
					ifNull(businessError.getCode(), ""),
					ifNull(businessError.getMessage(), ""));
			ret.add(new ValidationResult("cscollateral/webserviceErrorSimple", msg));
		}
		return ret;
	}

	/**
	 * Returns x, or the fallback value when x is null.
	 */
	private static String ifNull(String x, String value) {
		return x == null ? value : x;
	}

}
