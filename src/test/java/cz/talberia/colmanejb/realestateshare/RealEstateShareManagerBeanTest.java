/*
 * Checks, with the container running, that the share manager bean loads a share by its id or
 * through one of its pledgers, each time with all its pledgers, and returns null for an unknown
 * id.
 */
package cz.talberia.colmanejb.realestateshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.realestateshare.RealEstateShareManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RealEstateShareManagerBeanTest {

    @Test
    public void shareIsLoadedByIdOrByOneOfItsPledgersWithAllItsPledgers() throws Exception {
        RealEstateShareManager bean = ContainerTestSupport.lookup("RealEstateShareManagerBean", RealEstateShareManager.class);
        RealEstateShare share = new RealEstateShare();
        // The ownership share is set through the support helper by its field name, not through a
        // setter.
        ContainerTestSupport.with(share, "ownershipShare", "1/2");
        share = ContainerTestSupport.crud().save(share, ContainerTestSupport.systemContext());
        RealEstatePledger pledger = null;
        for (int i = 0; i < 2; i++) {
            // After the loop, pledger holds the last of the two saved pledgers, which is used
            // below to load the share.
            pledger = new RealEstatePledger();
            pledger.setCadastreREShare(share);
            pledger = ContainerTestSupport.crud().save(pledger, ContainerTestSupport.systemContext());
        }

        assertEquals("1/2", bean.getRealEstateShare(share.getId()).getOwnershipShare());
        assertEquals(2, bean.getRealEstateShare(share.getId()).getRealEstatePledgers().size());
        assertEquals(2, bean.getRealEstateShareFromPledger(pledger.getId()).getRealEstatePledgers().size());
        // No share has id -1, so null comes back rather than an exception.
        assertNull(bean.getRealEstateShare(-1L));
    }
}
