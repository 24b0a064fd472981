package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSClientId createCSClientId() {
        return new CSClientId();
    }

    public Client createClient() {
        return new Client();
    }

    public ClientOverview createClientOverview() {
        return new ClientOverview();
    }

    public ClientOveviews createClientOveviews() {
        return new ClientOveviews();
    }

    public Contacts createContacts() {
        return new Contacts();
    }

    public Email createEmail() {
        return new Email();
    }

    public FreeProfession createFreeProfession() {
        return new FreeProfession();
    }

    public GetClientRequest createGetClientRequest() {
        return new GetClientRequest();
    }

    public GetClientResponse createGetClientResponse() {
        return new GetClientResponse();
    }

    public PhoneNumber createPhoneNumber() {
        return new PhoneNumber();
    }

    public PostalAddress createPostalAddress() {
        return new PostalAddress();
    }

    public PostallAddresses createPostallAddresses() {
        return new PostallAddresses();
    }

    public Profile createProfile() {
        return new Profile();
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
