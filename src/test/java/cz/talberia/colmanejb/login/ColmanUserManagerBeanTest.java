/*
 * Checks the user manager bean. Fetching a user by login name must return the identity service's
 * data and store it. The stored user must then be findable by employee number. The thread's method
 * execution context is set to the system context before each test and cleared after it, so calls
 * from the test thread have a context.
 */
package cz.talberia.colmanejb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.integration.CSIntegrationOperationException;

public class ColmanUserManagerBeanTest {

    @Before
    public void signIn() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void userFromIamIsStoredAndFoundByEmployeeNumber() throws Exception {
        ColmanUserManager bean = ContainerTestSupport.lookup("ColmanUserManagerBean", ColmanUserManager.class);

        // The login name is given in mixed case; the stored username is expected in lower case,
        // with the surname taken from the identity service.
        ColmanUser user = bean.getColmanUser("EDvorakova");

        assertEquals("edvorakova", user.getUsername());
        assertEquals("Dvořáková", user.getSurname());
        // Employee number 10002 must find the user fetched just before.
        ColmanUser stored = bean.findColmanUserByEmployeeNumber("10002");
        assertNotNull(stored);
        assertEquals("edvorakova", stored.getUsername());
    }

    @Test
    public void userUnknownToIamIsRefused() throws Exception {
        ColmanUserManager bean = ContainerTestSupport.lookup("ColmanUserManagerBean", ColmanUserManager.class);
        try {
            bean.getColmanUser("t6-nobody");
            fail("a user IAM does not know was signed in");
        } catch (RuntimeException e) {
            assertEquals("getUser error: [ESB NOT_FOUND User t6-nobody not found]",
                    ContainerTestSupport.causeOf(e, CSIntegrationOperationException.class).getMessage());
        }
    }
}
