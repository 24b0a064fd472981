package cz.talberia.colmanejb.permission;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman.model.partner.PartnerAttributes;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;

/**
 * The seeded partnerAttributesRight rule as PermissionManagerBean.hasRightAggregatedXML fires it once authorization is on
 * (the module's settings keep it off): one firing per partner attribute set, the signed-in colmanUser in the context.
 */
public class PartnerAttributesRightTest {

    private static ColmanUser user(String username, String orgUnit, String... roles) {
        ColmanUser user = new ColmanUser();
        user.setUsername(username);
        user.setOrgUnitId(orgUnit);
        user.setSubOrdinatedOrgUnits(Arrays.asList(orgUnit + "-1"));
        CSCollateralRoleAssignmentIds ids = new CSCollateralRoleAssignmentIds();
        ids.setRoleAssigmentIds(Arrays.asList(roles));
        user.setCollateralRoleAssignmentIds(ids);
        return user;
    }

    private static PartnerAttributes client(String cluid, String orgUnit, String gestor) {
        PartnerAttributes attributes = new PartnerAttributes();
        attributes.setCluid(cluid);
        attributes.setOrgUnitId(orgUnit);
        attributes.setEssoGestorUserName(gestor);
        return attributes;
    }

    private static Boolean right(ColmanUser user, PartnerAttributes attributes) throws Exception {
        RuleFiringContextImpl context = new RuleFiringContextImpl(User.SYSTEM_USER);
        context.addCustomVariable("colmanUser", user);
        return ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class).fireRule("partnerAttributesRight", attributes, context);
    }

    @Test
    public void aBankerSeesClientsOfHisUnitsAndTheGroupsHeManagesAnAdminAllAndAUserWithoutRolesNone() throws Exception {
        ColmanUser banker = user("r20.banker", "OU200", "COLMAN_USER");

        assertEquals(Boolean.TRUE, right(banker, client("R20-C1", "OU200", null)));
        assertEquals(Boolean.TRUE, right(banker, client("R20-C2", "OU200-1", null)));
        assertEquals(Boolean.TRUE, right(banker, client("R20-C3", "OU900", "r20.banker")));
        assertEquals(Boolean.FALSE, right(banker, client("R20-C4", "OU900", "someone.else")));
        assertEquals(Boolean.TRUE, right(user("r20.admin", "OU1", "ADMIN"), client("R20-C4", "OU900", null)));
        assertEquals(Boolean.FALSE, right(user("r20.nobody", "OU200"), client("R20-C1", "OU200", null)));
    }
}
