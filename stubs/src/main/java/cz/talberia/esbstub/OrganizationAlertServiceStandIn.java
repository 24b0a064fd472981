package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.Alerts;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.ClientAlert;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.GetClientAlertsRequest;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.GetClientAlertsResponse;
import cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.OrganizationAlertService;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM organization alert service. Answers from the "organizationAlert"
 * records keyed by the cluid of a known "organization" record.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0006.services.organizationalertservice.v02_01.OrganizationAlertService",
        targetNamespace = "http://talberia.cz/colman_scrm0006/services/organizationalertservice/v02_01",
        serviceName = "OrganizationAlertService", portName = "OrganizationAlertServicePort")
public class OrganizationAlertServiceStandIn extends EsbService implements OrganizationAlertService {

    public OrganizationAlertServiceStandIn() {
        EsbRecords.kind("organizationAlert", ClientAlert.class);
    }

    @Override
    public GetClientAlertsResponse getClientAlerts(GetClientAlertsRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientAlertsResponse response = new GetClientAlertsResponse();
        if (records().one("organization", String.valueOf(cluid), cz.talberia.colman_scrm0002.services.organizationservice.v03_01.Client.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "Client", cluid));
            return response;
        }
        List<ClientAlert> alerts = new ArrayList<>();
        for (ClientAlert alert : records().all("organizationAlert", cluid, ClientAlert.class)) {
            alerts.add(alert);
        }
        Integer pageNumber = request.getPaging() == null ? null : request.getPaging().getPageNumber();
        Integer pageSize = request.getPaging() == null ? null : request.getPaging().getPageSize();
        response.setAlerts(new Alerts());
        response.getAlerts().getAlert().addAll(page(alerts, pageNumber, pageSize));
        Status status = EsbStatus.ok(Status.class);
        status.setQueryLastPage(lastPage(alerts.size(), pageNumber, pageSize));
        response.setStatus(status);
        return response;
    }
}
