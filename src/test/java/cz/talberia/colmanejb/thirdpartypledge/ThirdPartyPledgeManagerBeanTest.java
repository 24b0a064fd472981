/*
 * Checks three calls of ThirdPartyPledgeManager. Saving a pledge stores a back link from its
 * property certificate entry, and loading it with its entry returns that entry; a null id loads
 * nothing. The person search builds an unsaved pledger around the partner it finds, or returns
 * null when nothing matches.
 */
package cz.talberia.colmanejb.thirdpartypledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.thirdpartypledge.ThirdPartyPledgeManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class ThirdPartyPledgeManagerBeanTest {

    @Test
    public void savedPledgeIsLinkedBackFromItsCertificateEntryAndLoadsWithIt() throws Exception {
        ThirdPartyPledgeManager bean = ContainerTestSupport.lookup("ThirdPartyPledgeManagerBean", ThirdPartyPledgeManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        PropertyCertificateEntry entry = crud.save(new PropertyCertificateEntry(), ContainerTestSupport.systemContext());
        ThirdPartyPledge pledge = new ThirdPartyPledge();
        pledge.setPropertyCertificateEntry(entry);

        // The pledge is not saved beforehand; its id is learned only through the certificate entry
        // afterwards.
        bean.saveThirdPartyPledge(pledge, ContainerTestSupport.systemContext());

        // Reloads the entry and reads its pledge, which proves the back link was stored.
        Long pledgeId = crud.find(PropertyCertificateEntry.class, entry.getId()).getThirdPartyPledge().getId();
        ThirdPartyPledge loaded = bean.loadThirdPartyPledgeWithPCEntry(pledgeId);
        assertEquals(entry.getId(), loaded.getPropertyCertificateEntry().getId());
        // A null id returns null rather than throwing.
        assertNull(bean.loadThirdPartyPledgeWithPCEntry(null));
    }

    @Test
    public void personSearchBuildsAnUnsavedPledgerOfTheFirstHitOrNothing() throws Exception {
        ThirdPartyPledgeManager bean = ContainerTestSupport.lookup("ThirdPartyPledgeManagerBean", ThirdPartyPledgeManager.class);

        ThirdPartyPledger pledger = bean.searchThirdPartyPledgerPerson("7501011234", ContainerTestSupport.systemContext());

        // The search for this number yields a partner with cluid 1001, and the pledger has no id,
        // so it was built but not saved.
        assertEquals("1001", pledger.getPartner().getCluid());
        assertNull(pledger.getId());
        // A number that matches no person gives null.
        assertNull(bean.searchThirdPartyPledgerPerson("0000000000", ContainerTestSupport.systemContext()));
    }
}
