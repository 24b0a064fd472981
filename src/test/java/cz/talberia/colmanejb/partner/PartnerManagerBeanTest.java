/*
 * Checks that loading a client by a cluid the CRM lookup does not know ends in a validation error
 * instead of a result. The system context is put on the thread before each test and is also passed
 * to the call, so the bean sees the same caller both ways.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.validation.ValidationException;

public class PartnerManagerBeanTest {

    /** The caller's context on the thread, as the endpoints and the screens set it. */
    @Before
    public void actAsSystemUser() {
        // This is set before every test and is not cleared in this class, so it stays on the
        // thread afterwards.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @Test
    public void cluidUnknownToCrmIsRefused() throws Exception {
        PartnerManager bean = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class);
        try {
            bean.loadClient("T1-NO-SUCH-CLUID", ContainerTestSupport.systemContext());
            // Reached only if loadClient returns normally. The assertion error it throws is not a
            // ValidationException, so the catch below does not absorb it.
            fail("a client CRM does not know was loaded");
        } catch (ValidationException e) {
            // Only the first validation result is read. Its message id is the one for a cluid the
            // CRM does not have.
            assertEquals("cscollateral/cluidNotFoundInCRM", e.getValidationResults().get(0).getValidationMessageUnivId());
        }
    }
}
