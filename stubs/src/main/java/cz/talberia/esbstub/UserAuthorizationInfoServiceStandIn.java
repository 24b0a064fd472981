package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.User;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.AssignedRole;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsRequest;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsResponse;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.RoleAssignments;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.Roles;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserAuthorizationInfoService;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserRoleAssignment;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): a plain stand-in for the user authorization info service.
 * The roles of a known "user" record are its "userRole" records (keyed by username).
 */
@WebService(endpointInterface = "cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserAuthorizationInfoService",
        targetNamespace = "http://talberia.cz/colman_siam0002/services/userauthorizationinfoservice/v02_01",
        serviceName = "UserAuthorizationInfoService", portName = "UserAuthorizationInfoServicePort")
public class UserAuthorizationInfoServiceStandIn extends EsbService implements UserAuthorizationInfoService {

    public UserAuthorizationInfoServiceStandIn() {
        EsbRecords.kind("userRole", AssignedRole.class);
    }

    @Override
    public GetUserRoleAssignmentsResponse getUserRoleAssignments(GetUserRoleAssignmentsRequest request) {
        String username = request.getUser() == null ? null : request.getUser().getUsername();
        GetUserRoleAssignmentsResponse response = new GetUserRoleAssignmentsResponse();
        if (records().one("user", String.valueOf(username), User.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "User", username));
            return response;
        }
        UserRoleAssignment assignment = new UserRoleAssignment();
        assignment.setRoles(new Roles());
        assignment.getRoles().getRole().addAll(records().all("userRole", username, AssignedRole.class));
        response.setRoleAssignments(new RoleAssignments());
        response.getRoleAssignments().getRoleAssignment().add(assignment);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
