/*
 * Checks that with authorization switched off, the permission bean from the test container grants
 * a web method check on an entity and its aggregated-XML variant. It also checks that, after the
 * first check, the entity reports its business entity descriptor id.
 */
package cz.talberia.colmanejb.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.permission.PermissionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PermissionManagerBeanTest {

    @Test
    public void disabledAuthorizationGrantsAndStillNamesTheEntity() throws Exception {
        PermissionManager bean = ContainerTestSupport.lookup("PermissionManagerBean", PermissionManager.class);
        Insurance insurance = new Insurance();

        assertFalse(bean.authorizationEnabled());
        assertTrue(bean.hasRightWebMethod(Insurance.class, insurance, "save", null));
        // This assertion runs after the permission check, so it sees the entity as that call left
        // it.
        assertEquals("cscollateral/Insurance", insurance.getBusinessEntityDescriptorId());
        // This variant takes the class rather than an instance, so any XML string is enough to
        // show that it grants too.
        assertTrue(bean.hasRightWebMethodAndAggregatedXML(Insurance.class, "save", "<no-xml/>", null));
    }
}
