package cz.talberia.esbstub;

import cz.talberia.bom.v03.service.technical.Status;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.Client;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.ClientOverview;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.ClientOveviews;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.GetClientRequest;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.GetClientResponse;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.OrganizationService;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.SearchClientsRequest;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.SearchClientsResponse;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.SearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM organization service. Answers from the
 * "organization" records, keyed by cluid.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0002.services.organizationservice.v03_01.OrganizationService",
        targetNamespace = "http://talberia.cz/colman_scrm0002/services/organizationservice/v03_01",
        serviceName = "OrganizationService", portName = "OrganizationServicePort")
public class OrganizationServiceStandIn extends EsbService implements OrganizationService {

    public OrganizationServiceStandIn() {
        EsbRecords.kind("organization", Client.class);
    }

    @Override
    public GetClientResponse getClient(GetClientRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        GetClientResponse response = new GetClientResponse();
        Client client = records().one("organization", String.valueOf(cluid), Client.class);
        response.setClient(client);
        response.setStatus(client == null ? EsbStatus.notFound(Status.class, "Client", cluid) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public SearchClientsResponse searchClients(SearchClientsRequest request) {
        SearchCriteria c = request.getSearchCriteria() == null ? new SearchCriteria() : request.getSearchCriteria();
        List<ClientOverview> found = new ArrayList<>();
        for (List<Client> clients : records().byId("organization", Client.class).values()) {
            for (Client client : clients) {
                boolean match = (blank(c.getCluid()) || c.getCluid().equals(client.getCluid()))
                        && (blank(c.getRegistrationNumber()) || c.getRegistrationNumber().trim().equals(client.getRegistrationNumber()))
                        && (blank(c.getName()) || (client.getName() != null
                                && client.getName().toUpperCase(Locale.ROOT).contains(c.getName().trim().toUpperCase(Locale.ROOT))));
                if (match) {
                    ClientOverview o = new ClientOverview();
                    o.setName(client.getName());
                    o.setRegistrationNumber(client.getRegistrationNumber());
                    o.setClient(client);
                    found.add(o);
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
}
