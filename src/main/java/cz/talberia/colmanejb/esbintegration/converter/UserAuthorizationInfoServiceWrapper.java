/*
 * Wraps the user authorization info port with one call. It sets the message header, fetches a
 * user's role assignments and passes a non-null response's status to the inherited errorHandling.
 * A null response is returned unchecked, and a Fault from the port propagates to the caller.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.Fault;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsRequest;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsResponse;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserAuthorizationInfoService;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserAuthorizationInfoService_Service;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

public class UserAuthorizationInfoServiceWrapper extends ServiceWrapper<UserAuthorizationInfoService> {

  public UserAuthorizationInfoServiceWrapper() {

    // The generated service class supplies the port that ServiceWrapper receives along with its
    // interface type.
    super(UserAuthorizationInfoService.class, new UserAuthorizationInfoService_Service()
        .getUserAuthorizationInfoService());
  }

  public GetUserRoleAssignmentsResponse getUserRoleAssignments(GetUserRoleAssignmentsRequest getUserRoleAssignmentsRequest)
      throws Fault {

    setMessageHeader();
    GetUserRoleAssignmentsResponse getUserRoleAssignmentsResponse = getService().getUserRoleAssignments(
        getUserRoleAssignmentsRequest);
    if (getUserRoleAssignmentsResponse != null) {
      errorHandling(getUserRoleAssignmentsResponse.getStatus(), "getUserRoleAssigments");
    }
    return getUserRoleAssignmentsResponse;
  }

}
