/*
 * Signs a user in and runs the partner search's save method through the business-method registry
 * with that user's context. It checks three things: the first save imports the client as a Person,
 * that Person is the partner stored under the cluid, and a second save of the same row returns
 * null. The thread's context is cleared after each test so it does not pass on to later tests on
 * the same thread.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

/** Saving a search row imports the client it names, as the business-method framework runs it after the sign-in. */
public class PartnerSearchBusinessMethodsTest {

    @After
    public void signOut() {
        // The context is cleared after the test rather than set before it, because this test
        // builds its own context from the sign-in.
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void clientIsImportedFromCrmOnceOnly() throws Exception {
        // Called only for its side effect, before the login handler is created directly with new.
        ContainerTestSupport.context();
        // The context carries the user id the login handler returns, so the save runs as that
        // signed-in user.
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        WebdpBusinessMethod<Object, Object> save = BusinessMethods.find(PartnerSearch.class, "saveBusinessEntityMethod");
        PartnerSearch search = new PartnerSearch();
        search.setCluid("1002");
        // The target class tells the save which partner type to build for the cluid, here a
        // Person.
        search.setColmanTargetClass(Person.class);

        Person imported = (Person) save.execute(search, ctx);

        assertEquals("Svobodová", imported.getSurname());
        Partner stored = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).getPartner("1002");
        // Equal ids show that the returned Person is the partner now stored under cluid 1002.
        assertEquals(imported.getId(), stored.getId());
        // A second save of the same row returns null because the client is already there, so
        // nothing is imported twice.
        assertNull(save.execute(search, ctx));
    }
}
