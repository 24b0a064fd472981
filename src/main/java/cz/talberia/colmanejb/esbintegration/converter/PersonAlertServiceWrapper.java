/*
 * Fetches a client's alerts from the person alert web service and stores them on a Partner.
 * getClientAlerts repeats the service call page by page. Between calls it changes the Paging
 * object inside the caller's request, and it appends each page's alerts into one ClientAlerts.
 * converClientAlerts builds that request from a trimmed cluid and collects every page. It then
 * deletes the partner's stored alerts through PartnerManager, converts the result into the model
 * and attaches it to the partner.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_default.bom.service.Paging;
import cz.talberia.colman_scrm0005.services.personalertservice.CSClientId;
import cz.talberia.colman_scrm0005.services.personalertservice.ClientAlerts;
import cz.talberia.colman_scrm0005.services.personalertservice.GetClientAlertsRequest;
import cz.talberia.colman_scrm0005.services.personalertservice.GetClientAlertsResponse;
import cz.talberia.colman_scrm0005.services.personalertservice.PersonAlertService;
import cz.talberia.colman_scrm0005.services.personalertservice.PersonAlertServiceFault;
import cz.talberia.colman_scrm0005.services.personalertservice.PersonAlertService_Service;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.EJBHelper;

import org.apache.commons.lang3.BooleanUtils;

public class PersonAlertServiceWrapper extends ServiceWrapper<PersonAlertService> {
	
	public PersonAlertServiceWrapper() {
		super(PersonAlertService.class, new PersonAlertService_Service().getPersonAlertService());
	}
	
	
	/**
	 * Loads client alerts page by page and collects them into one result.
	 */
	public ClientAlerts getClientAlerts(GetClientAlertsRequest getClientAlertsRequest) throws PersonAlertServiceFault {
		String serviceName = "ClientAlertsRequest (person)";
		
		setMessageHeader();
		
		GetClientAlertsResponse getClientAlertsResponse = null;
		ClientAlerts clientAlerts = new ClientAlerts();
		
		// Page size and page limit come from integration properties, each defaulting to 10; with
		// both defaults at most pages 0 to 9 are requested, ten alerts each.
		int pageSize = ConverterUtil.getIntegrationPropertyValue("ClientAlertsRequestPerson.clientAlertPageSize", 10);
		int maxPageNumber = 1;
		// A page size of zero or less sends no Paging, and maxPageNumber stays 1, so exactly one
		// call is made.
		if (pageSize > 0) {
			// A configured limit of 0 makes the loop below never run, and an empty ClientAlerts is
			// returned.
			maxPageNumber = ConverterUtil.getIntegrationPropertyValue("ClientAlertsRequestPerson.clientAlertMaxPageNumber", 10);
			if (maxPageNumber < 0)  maxPageNumber = 1; // only first page
			Paging paging = new Paging();
			paging.setPageSize(pageSize);
			paging.setPageNumber(0);
			getClientAlertsRequest.setPaging(paging);
		}
		
		boolean lastPage = false;
		int pageNumber = 0;
		// Stops at whichever comes first, the last-page flag or maxPageNumber calls; with a limit
		// of 3 and no flag set, pages 0, 1 and 2 are requested.
		while ((!lastPage) && (pageNumber < maxPageNumber)) {
			getClientAlertsResponse = getService().getClientAlerts(getClientAlertsRequest);
			
			//error handling
			if(getClientAlertsResponse != null) {
				errorHandling(getClientAlertsResponse.getStatus(), "getClientAlertsResponse");
			} else {
				throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
			}
			
			if (getClientAlertsResponse.getAlerts() != null) clientAlerts.getAlert().addAll(getClientAlertsResponse.getAlerts().getAlert());
			
			// A missing status or a missing last-page flag counts as the last page, so the loop
			// ends without an explicit end signal.
			if ((getClientAlertsResponse.getStatus() != null) && (getClientAlertsResponse.getStatus().isQueryLastPage() != null)) {
				lastPage = BooleanUtils.isTrue(getClientAlertsResponse.getStatus().isQueryLastPage());
			} else {
				lastPage = true;
			}
			pageNumber = pageNumber+1;
			// The page number is advanced on the caller's own request object, which still holds
			// the final page number after return.
			if (getClientAlertsRequest.getPaging() != null) getClientAlertsRequest.getPaging().setPageNumber(pageNumber);
		}
		
		return clientAlerts;
	}
	
	
	public void converClientAlerts(String cluid, Partner partner) throws PersonAlertServiceFault {
		GetClientAlertsRequest getClientAlertsRequest = new GetClientAlertsRequest();
		CSClientId cSClientId = new CSClientId();
		
		if(cluid != null)cluid = cluid.trim();
		cSClientId.setCluid(cluid);
		getClientAlertsRequest.setClient(cSClientId);
		
		ClientAlerts alerts = this.getClientAlerts(getClientAlertsRequest);
		
		PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
		// The stored alerts are deleted before conversion, even when the service returned none.
		partnerManager.deleteClientAlerts(partner);
		
		cz.talberia.colmanejb.partner.ClientAlerts colmanAlerts = new cz.talberia.colmanejb.partner.ClientAlerts(partner);
		ModelConversationHandler.getInstance().convert(alerts, colmanAlerts);
		// Each converted alert is linked back to the partner before the list is set on it.
		for (ClientAlert alert : colmanAlerts.getAlerts()) {
			alert.setPartner(partner);
		}
		partner.setClientAlerts(colmanAlerts.getAlerts());
	}
	
}
