package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public EssoGroup createEssoGroup() {
        return new EssoGroup();
    }

    public GetClientMembershipsRequest createGetClientMembershipsRequest() {
        return new GetClientMembershipsRequest();
    }

    public GetClientMembershipsResponse createGetClientMembershipsResponse() {
        return new GetClientMembershipsResponse();
    }

    public GetEssoGroupMembers createGetEssoGroupMembers() {
        return new GetEssoGroupMembers();
    }

    public GetEssoGroupMembersRequest createGetEssoGroupMembersRequest() {
        return new GetEssoGroupMembersRequest();
    }

    public GetEssoGroupMembersResponse createGetEssoGroupMembersResponse() {
        return new GetEssoGroupMembersResponse();
    }

    public GetEssoMembers createGetEssoMembers() {
        return new GetEssoMembers();
    }

    public GetEssoMembership createGetEssoMembership() {
        return new GetEssoMembership();
    }

    public GetEssoMemberships createGetEssoMemberships() {
        return new GetEssoMemberships();
    }

    public GetMembershipsClient createGetMembershipsClient() {
        return new GetMembershipsClient();
    }

    public GetMembershipsEsso createGetMembershipsEsso() {
        return new GetMembershipsEsso();
    }

    public MemberIdentification createMemberIdentification() {
        return new MemberIdentification();
    }

    public Membership createMembership() {
        return new Membership();
    }

    public Organization createOrganization() {
        return new Organization();
    }

    public Person createPerson() {
        return new Person();
    }

    public PrimaryGestor createPrimaryGestor() {
        return new PrimaryGestor();
    }

    public User createUser() {
        return new User();
    }
}
