package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.service.Status;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Client;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlert;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlerts;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientOverview;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientOveviews;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientServicing;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientAlertsRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientAlertsResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientProfileRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientProfileResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientServicingRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientServicingResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PersonService;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Roles;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.SearchClientsRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.SearchClientsResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.SearchCriteria;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM person service. Answers from the "person",
 * "personAlert" and "personServicing" (see {@link PersonServicingServiceStandIn}) records, keyed by
 * cluid.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0001.services.personservice.v02_05.PersonService",
        targetNamespace = "http://talberia.cz/colman_scrm0001/services/personservice/v02_05",
        serviceName = "PersonService", portName = "PersonServicePort")
public class PersonServiceStandIn extends EsbService implements PersonService {

    public PersonServiceStandIn() {
        EsbRecords.kind("person", Client.class);
        EsbRecords.kind("personAlert", ClientAlert.class);
    }

    @Override
    public GetClientResponse getClient(GetClientRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientResponse response = new GetClientResponse();
        Client client = records().one("person", String.valueOf(cluid), Client.class);
        response.setClient(client);
        response.setStatus(client == null ? EsbStatus.notFound(Status.class, "Client", cluid) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public SearchClientsResponse searchClients(SearchClientsRequest request) {
        SearchCriteria c = request.getSearchCriteria() == null ? new SearchCriteria() : request.getSearchCriteria();
        List<ClientOverview> found = new ArrayList<>();
        for (List<Client> clients : records().byId("person", Client.class).values()) {
            for (Client client : clients) {
                if (matches(client, c)) {
                    found.add(overview(client));
                }
            }
        }
        Integer pageNumber = request.getPaging() == null ? null : request.getPaging().getPageNumber();
        Integer pageSize = request.getPaging() == null ? null : request.getPaging().getPageSize();
        SearchClientsResponse response = new SearchClientsResponse();
        response.setClientOveviews(new ClientOveviews());
        response.getClientOveviews().getClientOverview().addAll(page(found, pageNumber, pageSize));
        Status status = EsbStatus.ok(Status.class);
        status.setQueryLastPage(lastPage(found.size(), pageNumber, pageSize));
        response.setStatus(status);
        return response;
    }

    private static boolean matches(Client client, SearchCriteria c) {
        if (!blank(c.getCluid()) && !c.getCluid().equals(client.getCluid())) {
            return false;
        }
        if (!blank(c.getBirthNumber()) && !c.getBirthNumber().equals(client.getPersonalId())) {
            return false;
        }
        if (!blank(c.getSurname()) && (client.getSurname() == null
                || !client.getSurname().toUpperCase(Locale.ROOT).startsWith(c.getSurname().trim().toUpperCase(Locale.ROOT)))) {
            return false;
        }
        if (c.getBirthDate() != null) {
            if (client.getBirthDate() == null) {
                return false;
            }
            GregorianCalendar a = c.getBirthDate().toGregorianCalendar();
            GregorianCalendar b = client.getBirthDate().toGregorianCalendar();
            return a.get(GregorianCalendar.YEAR) == b.get(GregorianCalendar.YEAR) && a.get(GregorianCalendar.DAY_OF_YEAR) == b.get(GregorianCalendar.DAY_OF_YEAR);
        }
        return true;
    }

    private static ClientOverview overview(Client client) {
        ClientOverview o = new ClientOverview();
        o.setForename(client.getForename());
        o.setSurname(client.getSurname());
        o.setMaidenName(client.getMaidenName());
        o.setPersonalId(client.getPersonalId());
        o.setBirthDate(client.getBirthDate());
        o.setBirthPlace(client.getBirthPlace());
        o.setBirthCountry(client.getBirthCountry());
        o.setDegree(client.getDegree());
        o.setAdditionalDegree(client.getAdditionalDegree());
        o.setRoles(new Roles());
        o.getRoles().setClient(client);
        return o;
    }

    @Override
    public GetClientAlertsResponse getClientAlerts(GetClientAlertsRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientAlertsResponse response = new GetClientAlertsResponse();
        if (records().one("person", String.valueOf(cluid), Client.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "Client", cluid));
            return response;
        }
        boolean activeOnly = request.getAlert() != null && Boolean.TRUE.equals(request.getAlert().isActiveOnly());
        List<ClientAlert> alerts = new ArrayList<>();
        for (ClientAlert alert : records().all("personAlert", cluid, ClientAlert.class)) {
            if (!activeOnly || Boolean.TRUE.equals(alert.isActive())) {
                alerts.add(alert);
            }
        }
        Integer pageNumber = request.getPaging() == null ? null : request.getPaging().getPageNumber();
        Integer pageSize = request.getPaging() == null ? null : request.getPaging().getPageSize();
        response.setAlerts(new ClientAlerts());
        response.getAlerts().getAlert().addAll(page(alerts, pageNumber, pageSize));
        Status status = EsbStatus.ok(Status.class);
        status.setQueryLastPage(lastPage(alerts.size(), pageNumber, pageSize));
        response.setStatus(status);
        return response;
    }

    @Override
    public GetClientProfileResponse getClientProfile(GetClientProfileRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientProfileResponse response = new GetClientProfileResponse();
        response.setStatus(records().one("person", String.valueOf(cluid), Client.class) == null
                ? EsbStatus.notFound(Status.class, "Client", cluid) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetClientServicingResponse getClientServicing(GetClientServicingRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientServicingResponse response = new GetClientServicingResponse();
        cz.talberia.colman_scrm0007.services.personservicingservice.ClientServicing servicing = records().one("personServicing",
                String.valueOf(cluid), cz.talberia.colman_scrm0007.services.personservicingservice.ClientServicing.class);
        if (servicing != null) {
            response.setClientServicing(new ClientServicing());
            response.getClientServicing().setHomeBranch(servicing.getHomeBranch() == null ? null : servicing.getHomeBranch().getOrgUnitId());
        }
        response.setStatus(servicing == null ? EsbStatus.notFound(Status.class, "ClientServicing", cluid) : EsbStatus.ok(Status.class));
        return response;
    }
}
