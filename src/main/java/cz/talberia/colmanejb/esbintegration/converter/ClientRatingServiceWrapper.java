/*
 * Calls the client rating web service for one client id and copies the returned FSCS rating and
 * CNB classification onto a Partner. converClientRating builds the request through
 * getClientRatingResponse, which goes through getClientRating for the message header and error
 * handling. It then creates any missing rating or classification entity on the partner and lets
 * ModelConversationHandler fill it. Finally it compares the partner's rating before and after
 * against the fixed Rx list to set or clear the rating's default date.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.CnbClientClassification;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.ClientRatingService;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.ClientRatingService_Service;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.CsClientId;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.Fault;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.GetClientRatingRequest;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.GetClientRatingResponse;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.ObjectFactory;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

import java.util.Date;
import java.util.List;

/**
 * Wrapper pro volání Client rating service
 */
public class ClientRatingServiceWrapper extends ServiceWrapper<ClientRatingService> {

	/**
	 * Ratings matched by isRxRating; List.contains uses equals, so the match is exact and
	 * case-sensitive and "r1" or "R1 " are not Rx.
	 */
	private static List<String> rxRatings = Lists.newArrayList("R1", "R1A", "R1B", "R2A", "R2B", "R2C", "R3", "R4", "R5", "L");

	/**
	 * Constructor for ClientRatingWrapper
	 */
	public ClientRatingServiceWrapper() {
		super(ClientRatingService.class, new ClientRatingService_Service().getClientRatingService());
	}

	/**
	 * Client rating service
	 * @param getClientRatingRequest
	 * @return GetClientRatingResponse
	 * @throws Fault
	 */
	public GetClientRatingResponse getClientRating(GetClientRatingRequest getClientRatingRequest) throws Fault {
		String serviceName = "getClientRating";
		setMessageHeader();
		try {
			// A null response is thrown as a runtime exception inside the try, so it is caught
			// below and passed to exceptionHandling like any other failure; a non-null response
			// has its status passed to errorHandling before it is returned.
			GetClientRatingResponse response = getService().getClientRating(getClientRatingRequest);

			// mandatory reference data
			if (response == null) {
				throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
			} else {
				errorHandling(response.getStatus(), serviceName);
			}
			return response;
		} catch (Exception ex) {
			exceptionHandling(ex, serviceName);
		}
		// Reached only when exceptionHandling returns without throwing, so the method never
		// returns normally without a response.
		throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
	}

	/**
	 * Helper method for clien rating service reqest
	 * @param cslid
	 * @return response
	 * @throws Fault
	 */
	public GetClientRatingResponse getClientRatingResponse(String cslid) throws Fault {
		cz.talberia.colman_sods0001.services.clientratingservice.v02_01.ObjectFactory of = new ObjectFactory();
		CsClientId client = of.createCsClientId();
		// Surrounding whitespace is stripped from the id; a null id stays null and is still set on
		// the request.
		if (cslid != null) cslid = cslid.trim();
		client.setCluid(cslid);

		GetClientRatingRequest clientRatingRequest = of.createGetClientRatingRequest();
		clientRatingRequest.setClient(client);

		return getClientRating(clientRatingRequest);
	}

	/**
	 * if rating is one of the Rx ratings
	 * @param rating
	 * @return true if the rating is in the Rx list
	 */
	private boolean isRxRating(String rating) {
		return rating == null ? false : rxRatings.contains(rating);
	}

	/**
	 * Conversion of Client Rating
	 * @param cluid
	 * @param partner
	 * @throws Fault
	 */
	public void converClientRating(String cluid, Partner partner) throws Fault {
		GetClientRatingResponse response = getClientRatingResponse(cluid);


		// Captured before conversion, because the converter below overwrites the rating on the
		// same entity and the default-date rule needs both values.
		String oldClientRating = partner.getFscsClientRating() == null ? null : partner.getFscsClientRating().getClientRating();

		if ((response != null) && (response.getClient() != null)) {

			CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

			// client rating
			if (response.getClient().getClientRating() != null) {
				// A new rating entity in CREATED state, linked both ways to the partner, is made
				// only when none exists; an existing one is updated in place.
				if (partner.getFscsClientRating() == null) {
					FscsClientRating entity = new FscsClientRating();

					if (partner.getFscsClientRating() != null) {
						crudManager.delete((AuditedEntity) partner.getFscsClientRating(), MethodExecutionContextTreadLocal.get());
					}

					partner.setFscsClientRating(entity);
					entity.setState(DefaultStateMachine.Status.CREATED.name());
					entity.setPartner(partner);
				}
				ModelConversationHandler.getInstance().convert(response.getClient().getClientRating(), partner.getFscsClientRating());
			}

			// CNB classification
			if (response.getClient().getCnbClassification() != null) {
				// Same as for the rating, except that no state is set on the new classification.
				if (partner.getCnbClientClassification() == null) {
					CnbClientClassification entity = new CnbClientClassification();
					if (partner.getCnbClientClassification() != null) {
						crudManager.delete((AuditedEntity) partner.getCnbClientClassification(), MethodExecutionContextTreadLocal.get());
					}
					partner.setCnbClientClassification(entity);
					entity.setPartner(partner);
				}

				ModelConversationHandler.getInstance().convert(response.getClient().getCnbClassification(), partner.getCnbClientClassification());
			}
		}

		String newClientRating = partner.getFscsClientRating() == null ? null : partner.getFscsClientRating().getClientRating();

		// Old "R3" to new "A" clears the default date, old null to new "R2A" sets it to now, and
		// R1 to R5 or two non-Rx values leave it unchanged. getFscsClientRating is non-null in
		// both branches because an Rx rating, old or new, can only come from an existing entity.
		if (isRxRating(oldClientRating) && !isRxRating(newClientRating)) {
			partner.getFscsClientRating().setDefaultDate(null);
		} else if (!isRxRating(oldClientRating) && isRxRating(newClientRating)) {
			partner.getFscsClientRating().setDefaultDate(new Date());
		}

	}
}
