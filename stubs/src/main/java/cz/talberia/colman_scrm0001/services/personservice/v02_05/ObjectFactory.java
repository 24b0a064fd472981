package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AlertCriteria createAlertCriteria() {
        return new AlertCriteria();
    }

    public Client createClient() {
        return new Client();
    }

    public ClientAlert createClientAlert() {
        return new ClientAlert();
    }

    public ClientAlerts createClientAlerts() {
        return new ClientAlerts();
    }

    public ClientOverview createClientOverview() {
        return new ClientOverview();
    }

    public ClientOveviews createClientOveviews() {
        return new ClientOveviews();
    }

    public ClientServicing createClientServicing() {
        return new ClientServicing();
    }

    public Contacts createContacts() {
        return new Contacts();
    }

    public CreatedBy createCreatedBy() {
        return new CreatedBy();
    }

    public Email createEmail() {
        return new Email();
    }

    public Emails createEmails() {
        return new Emails();
    }

    public GetClientAlertsRequest createGetClientAlertsRequest() {
        return new GetClientAlertsRequest();
    }

    public GetClientAlertsResponse createGetClientAlertsResponse() {
        return new GetClientAlertsResponse();
    }

    public GetClientIdentification createGetClientIdentification() {
        return new GetClientIdentification();
    }

    public GetClientProfileRequest createGetClientProfileRequest() {
        return new GetClientProfileRequest();
    }

    public GetClientProfileResponse createGetClientProfileResponse() {
        return new GetClientProfileResponse();
    }

    public GetClientRequest createGetClientRequest() {
        return new GetClientRequest();
    }

    public GetClientResponse createGetClientResponse() {
        return new GetClientResponse();
    }

    public GetClientServicingRequest createGetClientServicingRequest() {
        return new GetClientServicingRequest();
    }

    public GetClientServicingResponse createGetClientServicingResponse() {
        return new GetClientServicingResponse();
    }

    public IdCard createIdCard() {
        return new IdCard();
    }

    public IdCards createIdCards() {
        return new IdCards();
    }

    public PhoneNumber createPhoneNumber() {
        return new PhoneNumber();
    }

    public PhoneNumbers createPhoneNumbers() {
        return new PhoneNumbers();
    }

    public PostalAddress createPostalAddress() {
        return new PostalAddress();
    }

    public PostalAddresses createPostalAddresses() {
        return new PostalAddresses();
    }

    public Roles createRoles() {
        return new Roles();
    }

    public SearchClientsRequest createSearchClientsRequest() {
        return new SearchClientsRequest();
    }

    public SearchClientsResponse createSearchClientsResponse() {
        return new SearchClientsResponse();
    }

    public SearchCriteria createSearchCriteria() {
        return new SearchCriteria();
    }
}
