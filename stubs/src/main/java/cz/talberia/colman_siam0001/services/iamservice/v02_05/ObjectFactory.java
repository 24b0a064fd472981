package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Address createAddress() {
        return new Address();
    }

    public Email createEmail() {
        return new Email();
    }

    public GetOrgStructureFragmentRequest createGetOrgStructureFragmentRequest() {
        return new GetOrgStructureFragmentRequest();
    }

    public GetOrgStructureFragmentResponse createGetOrgStructureFragmentResponse() {
        return new GetOrgStructureFragmentResponse();
    }

    public GetUserRequest createGetUserRequest() {
        return new GetUserRequest();
    }

    public GetUserResponse createGetUserResponse() {
        return new GetUserResponse();
    }

    public Mobile createMobile() {
        return new Mobile();
    }

    public NamedOrganizationUnit createNamedOrganizationUnit() {
        return new NamedOrganizationUnit();
    }

    public OrganizationUnit createOrganizationUnit() {
        return new OrganizationUnit();
    }

    public Person createPerson() {
        return new Person();
    }

    public Phones createPhones() {
        return new Phones();
    }

    public Primary createPrimary() {
        return new Primary();
    }

    public PrimaryOrgUnit createPrimaryOrgUnit() {
        return new PrimaryOrgUnit();
    }

    public RequestedOrgUnit createRequestedOrgUnit() {
        return new RequestedOrgUnit();
    }

    public Secondary createSecondary() {
        return new Secondary();
    }

    public SubordinatedOrgUnits createSubordinatedOrgUnits() {
        return new SubordinatedOrgUnits();
    }

    public SuperordinatedOrgUnit createSuperordinatedOrgUnit() {
        return new SuperordinatedOrgUnit();
    }

    public User createUser() {
        return new User();
    }

    public UserId createUserId() {
        return new UserId();
    }
}
