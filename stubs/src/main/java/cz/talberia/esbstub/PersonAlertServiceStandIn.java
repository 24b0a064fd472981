package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.service.Status;
import cz.talberia.colman_scrm0005.services.personalertservice.Alerts;
import cz.talberia.colman_scrm0005.services.personalertservice.ClientAlert;
import cz.talberia.colman_scrm0005.services.personalertservice.GetClientAlertsRequest;
import cz.talberia.colman_scrm0005.services.personalertservice.GetClientAlertsResponse;
import cz.talberia.colman_scrm0005.services.personalertservice.PersonAlertService;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM person alert service. Answers from the "personAlert"
 * records keyed by the cluid of a known "person" record.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0005.services.personalertservice.PersonAlertService",
        targetNamespace = "http://talberia.cz/colman_scrm0005/services/personalertservice",
        serviceName = "PersonAlertService", portName = "PersonAlertServicePort")
public class PersonAlertServiceStandIn extends EsbService implements PersonAlertService {

    public PersonAlertServiceStandIn() {
        EsbRecords.kind("personAlert", cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlert.class);
    }

    @Override
    public GetClientAlertsResponse getClientAlerts(GetClientAlertsRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientAlertsResponse response = new GetClientAlertsResponse();
        if (records().one("person", String.valueOf(cluid), cz.talberia.colman_scrm0001.services.personservice.v02_05.Client.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "Client", cluid));
            return response;
        }
        List<ClientAlert> alerts = new ArrayList<>();
        for (cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlert alert : records().all("personAlert", cluid, cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlert.class)) {
            alerts.add(EsbCopy.copy(alert, ClientAlert.class));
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
