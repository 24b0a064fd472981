/*
 * Runs the save and import business methods registered for PersonOverview on an unsaved row. It
 * expects save to hand back the very row it was given and import to return null. Afterwards no
 * partner may exist for the row's cluid.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

/** An overview row is a search row whose own save and import store nothing. */
public class PersonOverviewBusinessMethodsTest {

    @Test
    public void overviewSaveAndImportLeaveTheClientUnimported() throws Exception {
        PersonOverview overview = new PersonOverview();
        overview.setCluid("T6-OVERVIEW-1");
        // The target class is set as on a search row, so the result below cannot come from the
        // target class being missing.
        overview.setColmanTargetClass(Person.class);
        WebdpBusinessMethod<Object, Object> save = BusinessMethods.find(PersonOverview.class, "saveBusinessEntityMethod");
        WebdpBusinessMethod<Object, Object> importMethod = BusinessMethods.find(PersonOverview.class, "ImportPersonOverview");

        // assertSame, not assertEquals: save must return the passed instance itself, not a new or
        // stored copy.
        assertSame(overview, save.execute(overview, ContainerTestSupport.systemContext()));
        assertNull(importMethod.execute(overview, ContainerTestSupport.systemContext()));
        // The cluid is used only by this test, so false here means neither call created a partner
        // for it.
        assertFalse(ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).partnerExistWithCluid("T6-OVERVIEW-1"));
    }
}
