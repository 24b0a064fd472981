/*
 * Fires the role mapping rule through the rule executor against a user built in memory. The role
 * assignment ids are given as arguments, and the firing context uses the system user. The rule's
 * execution result is then compared with the assigned ids.
 */
package cz.talberia.colmanejb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;

/**
 * The seeded roleMappingRule (the rule the system property cscollateral/roleMappingRule/roleMappingRule names) as
 * ColmanUserManagerBean fires it at sign-in once authorization is on: the IAM role assignments become the user's roles.
 */
public class RoleMappingRuleTest {

    /**
     * Nothing is persisted, and the user carries only the assignment ids. fireRule returns the
     * user, whose rule execution result holds the mapped roles.
     */
    private static ColmanUser mapped(String... roleAssignments) throws Exception {
        ColmanUser user = new ColmanUser();
        CSCollateralRoleAssignmentIds ids = new CSCollateralRoleAssignmentIds();
        ids.setRoleAssigmentIds(Arrays.asList(roleAssignments));
        user.setCollateralRoleAssignmentIds(ids);
        return ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class).fireRule("roleMappingRule", user, new RuleFiringContextImpl(User.SYSTEM_USER));
    }

    @Test
    public void eachAssignedRoleIsMappedAndAUserWithoutAssignmentsGetsNone() throws Exception {
        // The roles are expected in the same order as assigned. With no assignments the result
        // must be an empty list; a null would make isEmpty throw.
        assertEquals(Arrays.asList("COLMAN_USER", "COLMAN_APPROVER"), mapped("COLMAN_USER", "COLMAN_APPROVER").getRuleExecutionResult());
        assertTrue(mapped().getRuleExecutionResult().isEmpty());
    }
}
