/*
 * Tests the IAM service wrapper: looking users up, filling in the org units above and below a
 * user's own unit, and the error raised for an unknown user. Each test runs with the system
 * context on the thread, which is cleared afterwards.
 */
package cz.talberia.colmanejb.esbintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;
import cz.talberia.integration.CSIntegrationOperationException;

public class IAMServiceWrapperTest {

    @Before
    public void signIn() {
        // The container is obtained before the thread context is set.
        ColmanContainer.get();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void aUserComesWithTheUnitsAboveAndBelowTheirOwn() throws Exception {
        IAMServiceWrapper wrapper = new IAMServiceWrapper();
        // getUser returns a pair, and the user is its second element.
        ColmanUser user = wrapper.getUser("jnovak").getSecond();
        assertEquals("10001", user.getEmployeeNumber());
        assertEquals("OU100", user.getOrgUnitId());

        // Fills the user's superordinated and subordinated units from the user's own org unit; for
        // OU100 that is OU1 above and OU110 below.
        wrapper.setColmanUserOrgStructureFragment(user);

        assertEquals(Collections.singletonList("OU1"), user.getSuperOrdinatedOrgUnits());
        assertEquals(Collections.singletonList("OU110"), user.getSubOrdinatedOrgUnits());
        ColmanUser lower = wrapper.getUser("edvorakova").getSecond();
        wrapper.setColmanUserOrgStructureFragment(lower);
        // For the second user the superordinated units come nearest first: OU100, then OU1.
        assertEquals(Arrays.asList("OU100", "OU1"), lower.getSuperOrdinatedOrgUnits());
    }

    @Test
    public void anUnknownUserIsAnIntegrationError() throws Exception {
        // Only a CSIntegrationOperationException passes; a returned user reaches fail, and any
        // other exception ends the test with an error.
        try {
            new IAMServiceWrapper().getUser("nobody");
            fail("an unknown user was returned");
        } catch (CSIntegrationOperationException e) {
            // the IAM service's error status is raised
        }
    }
}
