/*
 * Reads a client's servicing data and business team from the organization servicing service and
 * stores them on a partner. converClientServicing fetches servicing through getClientServicing and
 * converts it into a new ClientServicing. It then reuses the same client id to fetch the business
 * team and merges its positions into that object. The new servicing replaces the partner's
 * previous one, which is deleted through CrudManager when it has been persisted.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.CSClientId;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.Fault;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientBusinessTeamRequest;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientBusinessTeamResponse;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientServicingRequest;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.GetClientServicingResponse;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.OrganizationServicingService;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.OrganizationServicingService_Service;
import cz.talberia.colman_scrm0008.services.organizationservicingservice.Positions;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.EJBHelper;

public class OrganizationServicingServiceWrapper extends ServiceWrapper<OrganizationServicingService> {

	public OrganizationServicingServiceWrapper()
	{
		super(OrganizationServicingService.class, new OrganizationServicingService_Service().getOrganizationServicingService());
	}

	/**
	 * A null response is returned as is without a status check, and Fault propagates to the
	 * caller.
	 */
	public GetClientServicingResponse getClientServicing(GetClientServicingRequest getClientServicingRequest) throws  Fault {

		setMessageHeader();
		OrganizationServicingService organizationServicingService = getService();

		GetClientServicingResponse getClientServicingResponse = organizationServicingService.getClientServicing(getClientServicingRequest);
		if (getClientServicingResponse != null) {
			errorHandling(getClientServicingResponse.getStatus(), "getClientServicingResponse");
		}
		return getClientServicingResponse;
	}



	public GetClientBusinessTeamResponse getClientBusinessTeam(GetClientBusinessTeamRequest getClientBusinessTeamRequest) throws  Fault {

		String serviceName = "getClientBusinessTeam";
		setMessageHeader();

		// The null-response exception is raised inside the try, so it also goes through
		// exceptionHandling. When that returns, callers get only the generic
		// "getClientBusinessTeam error" runtime exception, so this method does not return null.
		try
		{
			OrganizationServicingService organizationServicingService = getService();
			GetClientBusinessTeamResponse getClientBusinessTeamResponse = organizationServicingService.getClientBusinessTeam(getClientBusinessTeamRequest);
			if (getClientBusinessTeamResponse == null)
			{
				throw ErrorHandlerUtil.createRuntimeException(  serviceName + " response is null");
			}
			else
			{
				errorHandling(getClientBusinessTeamResponse.getStatus(), serviceName);
			}
			return getClientBusinessTeamResponse;

		} catch (Exception e) {
			exceptionHandling(e, serviceName);
			throw  ErrorHandlerUtil.createRuntimeException(serviceName + " error");
		}
	}


	public void converClientServicing(String cluid, Partner partner) throws Fault {

		// The cluid is trimmed before it goes into the request; a null cluid is sent as null.
		GetClientServicingRequest getClientServicingRequest = new GetClientServicingRequest();
		CSClientId cSClientId= new CSClientId();
		if (cluid != null)
		{
			cluid = cluid.trim();
		}
		cSClientId.setCluid(cluid);
		getClientServicingRequest.setClient(cSClientId);

		GetClientServicingResponse response = getClientServicing(getClientServicingRequest);

		// Nothing on the partner changes when the response or its servicing part is missing.
		if (response != null && response.getClientServicing() != null) {
			ClientServicing colmanClientServicing = new ClientServicing();

			ModelConversationHandler.getInstance().convert(response.getClientServicing(), colmanClientServicing);

			GetClientBusinessTeamRequest getClientBusinessTeamRequest = new GetClientBusinessTeamRequest();

			// The business team is requested with the same, already trimmed client id object.
			getClientBusinessTeamRequest.setClient(cSClientId);
			Positions positions = getClientBusinessTeam(getClientBusinessTeamRequest).getPositions();

			if (positions != null) {
					ModelConversationHandler.getInstance().convert(positions, colmanClientServicing);
			}

			// The new servicing is linked to the partner before the partner's reference to it is
			// set below.
			colmanClientServicing.setPartner(partner);

			// A previous servicing with an id is deleted and the entity manager flushed, so the
			// delete is sent before the replacement is attached. One without an id is simply
			// replaced.
			if (partner.getClientServicing() != null && partner.getClientServicing().getId() != null) {
				CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
				crudManager.delete((AuditedEntity) partner.getClientServicing(), MethodExecutionContextTreadLocal.get());
				crudManager.getEntityManager().flush();
			}

			partner.setClientServicing(colmanClientServicing);
		}
	}
}
