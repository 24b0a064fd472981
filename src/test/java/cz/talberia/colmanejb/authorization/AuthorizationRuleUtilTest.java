/*
 * Stores a rule whose expression is a list of four colman function calls. It fires the rule once
 * for a user holding two role assignment ids and once for a new user holding none, then compares
 * each returned list element by element.
 */
package cz.talberia.colmanejb.authorization;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.WebdpRule;

/** The "colman" rule functions as a stored rule calls them. */
public class AuthorizationRuleUtilTest {

    @Test
    public void ruleSeesOnlyTheRolesTheUserHoldsAndGrantsAllWhileAuthorizationIsOff() throws Exception {
        WebdpRule rule = new WebdpRule();
        rule.setId("cscollateral/t6ApproverCheck");
        rule.setModuleName("cscollateral");
        rule.setReferenceName("t6ApproverCheck");
        // The results come back in expression order. The second element is false for both users.
        // Per the expected lists, authorizationEnabled reports false in this container, while
        // hasRight yields true even with null arguments.
        rule.setExpression("[colman.existRole(fact, 'COLMAN_APPROVER'), colman.existRole(fact, ''), "
                + "colman.authorizationEnabled(), colman.hasRight(null, fact, null, 'cs')]");
        // The rule must be saved before the executor is looked up and fired, because fireRule
        // finds it by its reference name.
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
        RuleExecutor rules = ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class);
        ColmanUser approver = new ColmanUser();
        CSCollateralRoleAssignmentIds roles = new CSCollateralRoleAssignmentIds();
        roles.setRoleAssigmentIds(Arrays.asList("COLMAN_USER", "COLMAN_APPROVER"));
        approver.setCollateralRoleAssignmentIds(roles);

        // The user object is passed as the rule's fact, which the expression refers to as `fact`.
        List<Object> forApprover = rules.fireRule("t6ApproverCheck", approver, null);
        List<Object> forNewcomer = rules.fireRule("t6ApproverCheck", new ColmanUser(), null);

        assertEquals(Arrays.asList(true, false, false, true), forApprover);
        assertEquals(Arrays.asList(false, false, false, true), forNewcomer);
    }
}
