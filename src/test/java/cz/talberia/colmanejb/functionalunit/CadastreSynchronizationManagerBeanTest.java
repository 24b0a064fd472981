/*
 * Checks CadastreSynchronizationManager.isSameREAI on pairs of unsaved LotREAI items built by a
 * helper. Items are matched on their real estate id, and a true third argument adds a comparison
 * of ownership certificate ids.
 */
package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CadastreSynchronizationManagerBeanTest {

    /**
     * A property certificate is attached only when certificateOcid is not null; otherwise only the
     * item's own ownership id is set.
     */
    private static LotREAI item(String realEstateId, String ownItemOcid, String certificateOcid) {
        LotREAI item = new LotREAI();
        item.setRealEstateID(realEstateId);
        item.setOwnershipCertificateId(ownItemOcid);
        if (certificateOcid != null) {
            PropertyCertificate certificate = new PropertyCertificate();
            certificate.setOwnershipCertificateId(certificateOcid);
            item.setPropertyCertificate(certificate);
        }
        return item;
    }

    @Test
    public void itemsMatchByRealEstateIdOrSharedLotsAndThenByTheCertificatesOwnershipId() throws Exception {
        CadastreSynchronizationManager bean = ContainerTestSupport.lookup("CadastreSynchronizationManagerBean", CadastreSynchronizationManager.class);

        // The two ids differ, yet the items count as the same.
        assertTrue(bean.isSameREAI(item("BLD|ONLOT|1|2", null, null), item("BLD|ONLOT|2", null, null), false));
        assertFalse(bean.isSameREAI(item("LOT-1", null, null), item("LOT-2", null, null), false));
        // the certificate's ownership id wins over the item's own one on the side that has a certificate
        assertTrue(bean.isSameREAI(item("LOT-1", "100", null), item("LOT-1", "999", "100"), true));
        // Trace: the right item's certificate id 200 takes the place of its own 100, so it differs
        // from the left's 100 and the pair does not match.
        assertFalse(bean.isSameREAI(item("LOT-1", "100", null), item("LOT-1", "100", "200"), true));
        // With the third argument false the same pair matches, because the certificate ids are not
        // compared.
        assertTrue(bean.isSameREAI(item("LOT-1", "100", null), item("LOT-1", "100", "200"), false));
    }
}
