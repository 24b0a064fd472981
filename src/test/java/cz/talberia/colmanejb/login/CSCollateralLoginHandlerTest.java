/*
 * Creates the login handler directly, after calling ContainerTestSupport.context(), and
 * authenticates against the configured identity service. A known user comes back with a lower-case
 * login name. An unknown one fails with an AuthenticationException whose message starts with a
 * fixed prefix. signOut clears the thread's method execution context after each test.
 */
package cz.talberia.colmanejb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.authentication.exception.AuthenticationException;
import hu.appello.webdp.model.user.User;

/** The login handler as the WebDP sign-in creates and calls it. */
public class CSCollateralLoginHandlerTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void userKnownToIamSignsInUnderHisLowerCaseName() throws Exception {
        ContainerTestSupport.context();

        // The name is given in mixed case to show that the result is lower-cased. The third
        // argument is null.
        User user = new CSCollateralLoginHandler().authenticate("JNovak", "heslo", null);

        assertEquals("jnovak", user.getLoginName());
    }

    @Test
    public void userUnknownToIamIsRefused() throws Exception {
        ContainerTestSupport.context();
        try {
            new CSCollateralLoginHandler().authenticate("t6-nobody", "heslo", null);
            fail("a user IAM does not know signed in");
        } catch (AuthenticationException e) {
            // The message must start with the exact prefix; the rest is free and serves as the
            // failure message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Authentication uncussess : "));
        }
    }
}
