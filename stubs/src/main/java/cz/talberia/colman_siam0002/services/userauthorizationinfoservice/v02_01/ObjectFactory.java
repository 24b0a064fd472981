package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ApplicationSystemModuleId createApplicationSystemModuleId() {
        return new ApplicationSystemModuleId();
    }

    public ApplicationSystemModuleIds createApplicationSystemModuleIds() {
        return new ApplicationSystemModuleIds();
    }

    public AssignedRole createAssignedRole() {
        return new AssignedRole();
    }

    public GetUserRoleAssignmentsRequest createGetUserRoleAssignmentsRequest() {
        return new GetUserRoleAssignmentsRequest();
    }

    public GetUserRoleAssignmentsResponse createGetUserRoleAssignmentsResponse() {
        return new GetUserRoleAssignmentsResponse();
    }

    public RoleAssignments createRoleAssignments() {
        return new RoleAssignments();
    }

    public Roles createRoles() {
        return new Roles();
    }

    public UserRoleAssignment createUserRoleAssignment() {
        return new UserRoleAssignment();
    }

    public UserRoleAssignmentDomainId createUserRoleAssignmentDomainId() {
        return new UserRoleAssignmentDomainId();
    }
}
