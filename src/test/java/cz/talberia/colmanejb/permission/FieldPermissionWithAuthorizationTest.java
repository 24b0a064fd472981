/*
 * Turns authorization on by writing "true" into PermissionManagerBean's static
 * authorizationEnabled field by reflection. It then checks that the insuranceType field of
 * Insurance is visible when the last two arguments are null.
 */
package cz.talberia.colmanejb.permission;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.permission.PermissionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** Field rights with authorization on (the setting "authorization_enabled"), for an entity without permission lists. */
public class FieldPermissionWithAuthorizationTest {

    private Field authorizationEnabled;

    @Before
    public void authorizationOn() throws Exception {
        authorizationEnabled = PermissionManagerBean.class.getDeclaredField("authorizationEnabled");
        authorizationEnabled.setAccessible(true);
        // The field is static, so it is set with a null target object.
        authorizationEnabled.set(null, "true");
    }

    @After
    public void settingReadAgain() throws Exception {
        // Set back to null after each test, so the forced value does not carry over into other
        // tests.
        authorizationEnabled.set(null, null);
    }

    @Test
    public void fieldOfAnEntityWithoutListsIsVisible() throws Exception {
        PermissionManager bean = ContainerTestSupport.lookup("PermissionManagerBean", PermissionManager.class);

        assertTrue(bean.hasRightField(Insurance.class, "insuranceType", null, null));
    }
}
