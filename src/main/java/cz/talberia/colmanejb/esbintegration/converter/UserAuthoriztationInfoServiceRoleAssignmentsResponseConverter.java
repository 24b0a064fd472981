/*
 * Flattens a user role-assignments response into a new CSCollateralRoleAssignmentIds holding the
 * user role id of every assigned role. The one-argument convert walks each user role assignment
 * and, within it, each assigned role. A null response, a null assignment list or a null role list
 * on one assignment adds nothing, so the caller still gets an object back.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.AssignedRole;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsResponse;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserRoleAssignment;

/**
 * Converts UserAuthorizationInfo getUserRoleAssignments response to CSCollateralRoleAssignmentIds.
 */
@ModelConverter(sourceClass = GetUserRoleAssignmentsResponse.class, destinationClass = CSCollateralRoleAssignmentIds.class)
public class UserAuthoriztationInfoServiceRoleAssignmentsResponseConverter implements InterfaceConverter<GetUserRoleAssignmentsResponse, CSCollateralRoleAssignmentIds> {

    /**
     * Converts UserAuthorizationInfo getUserRoleAssignments response to CSCollateralRoleAssignmentIds.
     * 
     * @param getUserRoleAssignmentsResponse Response from UserAuthorizationInfoService.
     * @return role assignments as CSCollateralRoleAssignmentIds.
     */
    @Override
    public CSCollateralRoleAssignmentIds convert(GetUserRoleAssignmentsResponse getUserRoleAssignmentsResponse) {
        // A new result is created before any checks, so null or empty input yields an empty result
        // instead of null.
        CSCollateralRoleAssignmentIds collateralRoleAssigmentIds = new CSCollateralRoleAssignmentIds();

        // Both the response and its assignments wrapper are checked, because getRoleAssignment()
        // is called on the wrapper.
        if (getUserRoleAssignmentsResponse != null && getUserRoleAssignmentsResponse.getRoleAssignments() != null) {
            for (UserRoleAssignment roleAssignment : getUserRoleAssignmentsResponse.getRoleAssignments().getRoleAssignment()) {
                // Assignments without a roles wrapper are skipped, and the loop goes on to the
                // next assignment.
                if (roleAssignment.getRoles() != null) {
                    for (AssignedRole assignedRole : roleAssignment.getRoles().getRole()) {
                        // Ids are added in the order of assignments and then roles, for example
                        // two assignments with roles [a] and [b, c] add a, b, c.
                        collateralRoleAssigmentIds.addRoleAssigmentId(assignedRole.getUserRoleId());
                    }
                }
            }
        }

        // Returned even when nothing was added.
        return collateralRoleAssigmentIds;
    }

    @Override
    public void convert(GetUserRoleAssignmentsResponse source, CSCollateralRoleAssignmentIds destination) {
    }

}
