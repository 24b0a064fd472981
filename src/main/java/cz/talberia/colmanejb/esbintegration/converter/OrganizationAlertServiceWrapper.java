/*
 * Fetches the alerts of an organization client from OrganizationAlertService and replaces the
 * alerts stored on a partner. converClientAlerts builds the request from a trimmed cluid and empty
 * criteria, then calls getClientAlerts, which pages through the service and collects every
 * returned alert. After that it deletes the partner's existing alerts and converts the collected
 * ones through ModelConversationHandler. Finally it links each converted alert back to the
 * partner.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.AlertCriteria;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.CSClientId;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.ClientAlerts;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.GetClientAlertsRequest;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.GetClientAlertsResponse;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.OrganizationAlertService;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.OrganizationAlertServiceFault;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.OrganizationAlertService_Service;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.Paging;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.EJBHelper;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Wrapper for OrganizationAlertService - GetClientAlerts
 * 
 * 
 */
public class OrganizationAlertServiceWrapper extends ServiceWrapper<OrganizationAlertService> {

    public OrganizationAlertServiceWrapper() {
        super(OrganizationAlertService.class, new OrganizationAlertService_Service().getOrganizationAlertService());
    }

    /**
     * Make request to get client alerts.
     * 
     * @param getClientAlertsRequest
     *            request model
     * @return get client alerts response
     * @throws OrganizationAlertServiceFault
     *             service exception
     */
    public ClientAlerts getClientAlerts(GetClientAlertsRequest getClientAlertsRequest)
            throws OrganizationAlertServiceFault {
        // Used only in the message of the exception thrown for a null response.
        String serviceName = "ClientAlertsRequest (organization)";

        setMessageHeader();

        ClientAlerts clientAlerts = new ClientAlerts();
        // Page size comes from an integration property with default 10; a value of zero or less
        // sends no paging and limits the loop to one call.
        int pageSize = ConverterUtil.getIntegrationPropertyValue("ClientAlertsRequestOrganization.clientAlertPageSize",
                10);
        int maxPageNumber = 1;
        if (pageSize > 0) {
            // A negative maximum is reset to 1. Zero is kept, in which case the loop makes no call
            // and an empty result is returned.
            maxPageNumber = ConverterUtil.getIntegrationPropertyValue(
                    "ClientAlertsRequestOrganization.clientAlertMaxPageNumber", 10);
            if (maxPageNumber < 0) {
                maxPageNumber = 1; // vrati se prvni stranka
            }
            Paging paging = new Paging();
            paging.setPageSize(pageSize);
            paging.setPageNumber(0);
            getClientAlertsRequest.setPaging(paging);
        }

        boolean lastPage = false;
        int pageNumber = 0;
        // Stops when the service flags the last page or after maxPageNumber calls. Example: page
        // size 10 and maximum 10 request pages 0 through 9, at most 100 alerts.
        while (!lastPage && pageNumber < maxPageNumber) {
            GetClientAlertsResponse getClientAlertsResponse = getService()
                    .getClientAlerts(getClientAlertsRequest);
            if (getClientAlertsResponse != null) {
                // The status is checked through errorHandling before any alerts are read; a null
                // response raises a runtime exception instead.
                errorHandling(getClientAlertsResponse.getStatus(), "getClientAlertsResponse");
            } else {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            }

            if (getClientAlertsResponse.getAlerts() != null) {
                clientAlerts.getAlert().addAll(getClientAlertsResponse.getAlerts().getAlert());
            }

            // A missing last-page flag is treated as the last page, so an incomplete status ends
            // the loop after one call.
            if (getClientAlertsResponse.getStatus() != null
                    && getClientAlertsResponse.getStatus().isQueryLastPage() != null) {
                lastPage = BooleanUtils.isTrue(getClientAlertsResponse.getStatus().isQueryLastPage());
            } else {
                // pokud neni naplnen isQueryLastPage nemam napevno pocitat dalsi strany
                lastPage = true;
            }
            pageNumber++;
            // The page number on the shared request object is advanced in place for the next call;
            // without paging, there is nothing to advance.
            if (getClientAlertsRequest.getPaging() != null) {
                getClientAlertsRequest.getPaging().setPageNumber(pageNumber);
            }
        }

        return clientAlerts;
    }

    /**
     * Make request to get client alerts and store them on the partner
     * 
     * @param cluid
     *            client cluid
     * @param partner
     *            partner
     * @throws OrganizationAlertServiceFault
     *             service exception
     */
    public void converClientAlerts(String cluid, Partner partner) throws OrganizationAlertServiceFault {
        GetClientAlertsRequest getClientAlertsRequest = new GetClientAlertsRequest();
        CSClientId cSClientId = new CSClientId();
        // A null cluid is passed to the request as it is; otherwise surrounding whitespace is
        // removed.
        if (cluid != null) {
            cluid = cluid.trim();
        }
        cSClientId.setCluid(cluid);
        getClientAlertsRequest.setClient(cSClientId);

        AlertCriteria alertCriteria = new AlertCriteria();
        getClientAlertsRequest.setAlert(alertCriteria);

        // Alerts are fetched before anything is deleted, so a fault or runtime error here leaves
        // the partner's stored alerts untouched.
        ClientAlerts alerts = getClientAlerts(getClientAlertsRequest);

        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        partnerManager.deleteClientAlerts(partner);

        cz.talberia.colmanejb.partner.ClientAlerts colmanAlerts = new cz.talberia.colmanejb.partner.ClientAlerts(partner);
        ModelConversationHandler.getInstance().convert(alerts, colmanAlerts);
        // Each converted alert gets the partner set before the list replaces the partner's alerts.
        for (ClientAlert alert : colmanAlerts.getAlerts()) {
            alert.setPartner(partner);
        }
        partner.setClientAlerts(colmanAlerts.getAlerts());
    }
}
