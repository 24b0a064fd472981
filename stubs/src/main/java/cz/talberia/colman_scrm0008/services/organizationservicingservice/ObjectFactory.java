package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSClientId createCSClientId() {
        return new CSClientId();
    }

    public CSEmployee createCSEmployee() {
        return new CSEmployee();
    }

    public ClientServicing createClientServicing() {
        return new ClientServicing();
    }

    public Employees createEmployees() {
        return new Employees();
    }

    public GetClientBusinessTeamRequest createGetClientBusinessTeamRequest() {
        return new GetClientBusinessTeamRequest();
    }

    public GetClientBusinessTeamResponse createGetClientBusinessTeamResponse() {
        return new GetClientBusinessTeamResponse();
    }

    public GetClientServicingRequest createGetClientServicingRequest() {
        return new GetClientServicingRequest();
    }

    public GetClientServicingResponse createGetClientServicingResponse() {
        return new GetClientServicingResponse();
    }

    public HomeBranch createHomeBranch() {
        return new HomeBranch();
    }

    public OrgUnit createOrgUnit() {
        return new OrgUnit();
    }

    public Position createPosition() {
        return new Position();
    }

    public Positions createPositions() {
        return new Positions();
    }

    public User createUser() {
        return new User();
    }
}
