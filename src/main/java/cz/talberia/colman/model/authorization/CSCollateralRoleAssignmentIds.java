/*
 * Keeps a list of role-assignment id strings for one user; adding keeps duplicates, and contains
 * is a linear equals search over the list.
 */
package cz.talberia.colman.model.authorization;

import java.util.ArrayList;
import java.util.List;

/** The collateral-module role ids assigned to a user. */
public class CSCollateralRoleAssignmentIds implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter hands out this live list, so callers can change it directly; passing null to the
     * setter makes later add and contains calls throw.
     */
    private List<String> roleAssigmentIds = new ArrayList<>();

    public void addRoleAssigmentId(String roleAssigmentId) {
        roleAssigmentIds.add(roleAssigmentId);
    }

    public boolean contains(String roleAssigmentId) {
        return roleAssigmentIds.contains(roleAssigmentId);
    }

    public List<String> getRoleAssigmentIds() {
        return roleAssigmentIds;
    }

    public void setRoleAssigmentIds(List<String> roleAssigmentIds) {
        this.roleAssigmentIds = roleAssigmentIds;
    }
}
