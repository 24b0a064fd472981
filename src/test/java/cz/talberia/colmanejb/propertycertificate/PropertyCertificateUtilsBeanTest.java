/*
 * Checks, with the container running, that the utils bean turns a lot into a lot asset item in
 * memory. The item must have state CREATED and type LOT, carry over the lot's simplified evidence
 * and building numbers, and be linked to the lot's certificate from both sides.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PropertyCertificateUtilsBeanTest {

    @Test
    public void aLotBecomesACreatedLotItemWithItsEvidenceAndBuildingNumbersOnTheCertificate() throws Exception {
        // The bean is looked up as its own class, not through an interface.
        PropertyCertificateUtilsBean bean = ContainerTestSupport.lookup("PropertyCertificateUtilsBean", PropertyCertificateUtilsBean.class);
        LotSimplifiedEvidence evidence = new LotSimplifiedEvidence();
        evidence.setLotPart(2);
        RealEstateBuildingNumber number = new RealEstateBuildingNumber();
        number.setCadastreBuildingNumber("U3-123");
        PropertyCertificate certificate = new PropertyCertificate();
        Lot lot = new Lot();
        lot.setLotSimplifiedEvidence(evidence);
        lot.getCadastreBuildingNumbers().add(number);
        // Nothing here is saved, so only the objects the call builds are checked.
        lot.setPropertyCertificate(certificate);

        RealEstateAssetItem item = bean.createRealEstateAssetItem(lot);

        assertTrue(item instanceof LotREAI);
        assertEquals("LOT", item.getRealEstateType());
        assertEquals("CREATED", item.getState());
        assertEquals(Integer.valueOf(2), ((LotREAI) item).getLotSimEvidenceReai().getLotPart());
        // The evidence on the item points back at the item, so that side of the link is set as
        // well as the copied lot part.
        assertSame(item, ((LotREAI) item).getLotSimEvidenceReai().getLotReai());
        assertEquals("U3-123", item.getReBuildingNumReai().iterator().next().getCadastreBuildingNumber());
        assertSame(certificate, item.getPropertyCertificate());
        // The certificate also lists the item, so both sides of the certificate link are set.
        assertTrue(certificate.getRealEstateAssetItems().contains(item));
    }
}
