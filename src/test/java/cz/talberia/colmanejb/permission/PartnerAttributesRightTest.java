/*
 * Turns authorization on by writing into the live application settings and into the permission
 * manager's static flag. It then covers the partnerAttributesRight rule in three ways: fired
 * directly with a ColmanUser in the firing context; through sign-ins that load stored users with
 * their roles; and through hasRightAggregatedXML with only the thread's user. The settings, the
 * flag and the thread context are all undone after each test.
 */
package cz.talberia.colmanejb.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.partner.PartnerAttributes;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanapi.permission.PermissionManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EntityUtils;

/**
 * The seeded partnerAttributesRight rule as PermissionManagerBean.hasRightAggregatedXML fires it once authorization is on
 * (the module's settings keep it off): one firing per partner attribute set, the signed-in colmanUser in the context, or
 * else the user of the thread; and the rights of bank users signed in with authorization on.
 */
public class PartnerAttributesRightTest {

    /**
     * The Properties object held by ApplicationProperties, reached by reflection so that entries
     * can be added and removed.
     */
    private Properties settings;

    /**
     * PermissionManagerBean's static authorizationEnabled field.
     */
    private Field permissionSetting;

    /**
     * Authorization on, as the setting "authorization_enabled" turns it on for the sign-in and the permission manager, with
     * the organization units a user's sign-in reads (setting "user_org_structure"), which the rule compares.
     */
    @Before
    public void authorizationOn() throws Exception {
        ContainerTestSupport.context();
        // Read once only for its side effect, before the static properties field is taken below.
        // The value returned is ignored.
        ApplicationProperties.getProperty("authorization_enabled");
        Field properties = ApplicationProperties.class.getDeclaredField("properties");
        properties.setAccessible(true);
        settings = (Properties) properties.get(null);
        // Written into the shared object, so every later read in this JVM sees these entries until
        // authorizationOff removes them.
        settings.setProperty("authorization_enabled", "true");
        settings.setProperty("user_org_structure", "true");
        permissionSetting = PermissionManagerBean.class.getDeclaredField("authorizationEnabled");
        permissionSetting.setAccessible(true);
        // The permission manager's own flag is set separately from the settings entry.
        permissionSetting.set(null, "true");
    }

    @After
    public void authorizationOff() throws Exception {
        // Both entries are removed, not restored to some earlier value.
        settings.remove("authorization_enabled");
        settings.remove("user_org_structure");
        permissionSetting.set(null, null);
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Builds an unsaved ColmanUser in one org unit with exactly one subordinated unit, the unit id
     * with "-1" appended, so OU200 gives OU200-1. The role ids are the given ones, and no roles
     * gives an empty list.
     */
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

    /**
     * Client attributes: the cluid, the owning org unit and the gestor's user name, which may be
     * null.
     */
    private static PartnerAttributes client(String cluid, String orgUnit, String gestor) {
        PartnerAttributes attributes = new PartnerAttributes();
        attributes.setCluid(cluid);
        attributes.setOrgUnitId(orgUnit);
        attributes.setEssoGestorUserName(gestor);
        return attributes;
    }

    /**
     * Fires partnerAttributesRight as the system user, with the given user as the colmanUser
     * custom variable, and returns the rule's answer.
     */
    private static Boolean right(ColmanUser user, PartnerAttributes attributes) throws Exception {
        RuleFiringContextImpl context = new RuleFiringContextImpl(User.SYSTEM_USER);
        context.addCustomVariable("colmanUser", user);
        return ContainerTestSupport.lookup("RuleExecutorBean", RuleExecutor.class).fireRule("partnerAttributesRight", attributes, context);
    }

    /** Signs the user in as the WebDP host does and puts his context on the thread, as his UI calls run. */
    private static User signIn(String login) throws Exception {
        new CSCollateralLoginHandler().authenticate(login, "heslo", null);
        // Loaded after authenticate, so the roles set at sign-in are read back from the stored
        // user.
        User user = ContainerTestSupport.lookup("UserManagerBean", UserManager.class).findUserByLoginName(login, false);
        MethodExecutionContextTreadLocal.set(new MethodExecutionContext(user.getId()));
        return user;
    }

    /**
     * Serializes all the clients as one XML list and asks for a single aggregated right in a
     * firing context of the given user id.
     */
    private static boolean rightOnClients(User user, PartnerAttributes... clients) throws Exception {
        return ContainerTestSupport.lookup("PermissionManagerBean", PermissionManager.class)
                .hasRightAggregatedXML(EntityUtils.toXml(new ArrayList<>(Arrays.asList(clients))), new RuleFiringContextImpl(user.getId()));
    }

    @Test
    public void aBankerSeesClientsOfHisUnitsAndTheGroupsHeManagesAnAdminAllAndAUserWithoutRolesNone() throws Exception {
        // Banker in OU200 with role COLMAN_USER; his one subordinated unit is OU200-1.
        ColmanUser banker = user("r20.banker", "OU200", "COLMAN_USER");

        // Client in the banker's own unit.
        assertEquals(Boolean.TRUE, right(banker, client("R20-C1", "OU200", null)));
        // Client in his subordinated unit OU200-1.
        assertEquals(Boolean.TRUE, right(banker, client("R20-C2", "OU200-1", null)));
        // Foreign unit OU900, but the banker is the client's gestor.
        assertEquals(Boolean.TRUE, right(banker, client("R20-C3", "OU900", "r20.banker")));
        // Foreign unit and another gestor: no right.
        assertEquals(Boolean.FALSE, right(banker, client("R20-C4", "OU900", "someone.else")));
        // The ADMIN role gives the right even for a client in a foreign unit.
        assertEquals(Boolean.TRUE, right(user("r20.admin", "OU1", "ADMIN"), client("R20-C4", "OU900", null)));
        // A user without roles has no right even in his own unit.
        assertEquals(Boolean.FALSE, right(user("r20.nobody", "OU200"), client("R20-C1", "OU200", null)));
    }

    @Test
    public void bankUsersSignedInHoldTheRolesIamAssignsThemAndWithThemTheirWebMethodRights() throws Exception {
        PermissionManager permissions = ContainerTestSupport.lookup("PermissionManagerBean", PermissionManager.class);
        // In each row the first element is the login and the rest are the expected roles. Both
        // sides are compared as sorted sets, so role order does not matter.
        String[][] expected = {{"jnovak", "COLMAN_USER"}, {"edvorakova", "COLMAN_APPROVER", "COLMAN_USER"}};
        for (String[] roles : expected) {
            User user = signIn(roles[0]);

            assertEquals(new TreeSet<>(Arrays.asList(roles).subList(1, roles.length)), new TreeSet<>(user.getUserRoles()));
            // Each signed-in user, holding those roles, is allowed the save web method on
            // Insurance.
            assertTrue(permissions.hasRightWebMethod(Insurance.class, "save"));
        }
    }

    @Test
    public void withoutAColmanUserInTheContextTheUserOfTheThreadDecidesAnAdminByHisStoredRolesABankerByHisUnit() throws Exception {
        // No colmanUser is given, so the decision comes from the user on the thread, here the
        // system user.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        User system = ContainerTestSupport.lookup("UserManagerBean", UserManager.class).findUserById(User.SYSTEM_USER);
        // The system user gets the right for a client in OU900 by his stored roles, not by any
        // unit.
        assertTrue(rightOnClients(system, client("R21-C1", "OU900", null)));

        User banker = signIn("jnovak");
        // The aggregate is true because both OU900 and OU110 are allowed for this banker.
        assertTrue(rightOnClients(banker, client("R21-C2", "OU900", null), client("R21-C3", "OU110", null)));
        // OU900 alone is allowed (line above), so OU1 is what makes this false. One client without
        // a right fails the whole aggregate.
        assertFalse(rightOnClients(banker, client("R21-C4", "OU900", null), client("R21-C5", "OU1", null)));
    }
}
