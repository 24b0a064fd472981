/*
 * Exercises deleting property certificates through the manager bean in three setups. The first
 * pairs an unused certificate with one that an asset item still points to. The second uses a
 * certificate obtained through the bean's document download, deleted together with its document.
 * The third uses a certificate whose building stands on a lot kept in simplified evidence.
 * Fixtures are saved with the CRUD manager in the system context, then each outcome is checked by
 * finding the entities again by id: null means deleted, non-null means kept.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/** PropertyCertificateManager.deletePC, guarded by the seeded beforeDelete rule. */
public class DeletePropertyCertificateTest {

    /**
     * Wraps every test method in a signed-in context for the named user, as provided by the
     * support class.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    /** A certificate of a functional unit, referred to by an asset item of the unit when {@code used}. */
    private static PropertyCertificate certificate(boolean used) throws Exception {
        // The unit is saved first so the certificate and item refer to a saved unit. The saved
        // certificate returned here is what callers pass to deletePC.
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setFunctionalUnit(unit);
        certificate = crud.save(certificate, ContainerTestSupport.systemContext());
        // The item points at the same unit the certificate belongs to; its description is only
        // filler.
        if (used) {
            RealEstateAssetItem item = new RealEstateAssetItem();
            item.setAsset(unit);
            item.setDescription("R20 flat 12");
            item.setPropertyCertificate(certificate);
            crud.save(item, ContainerTestSupport.systemContext());
        }
        return certificate;
    }

    @Test
    public void anUnusedCertificateIsDeletedAndOneAnItemStillUsesIsRefused() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        PropertyCertificate unused = certificate(false);
        PropertyCertificate used = certificate(true);

        // The unused certificate is deleted outside the try, so an exception here fails the test
        // instead of being taken for the expected refusal.
        bean.deletePC(unused, ContainerTestSupport.systemContext());
        try {
            bean.deletePC(used, ContainerTestSupport.systemContext());
            fail("a certificate an asset item uses was deleted");
        } catch (ValidationException e) {
            // Only the first validation result is checked; its message id names the rule that
            // refused the deletion.
            assertEquals("cscollateral/propertyCertificateUsedByAssetItem", e.getValidationResults().get(0).getValidationMessageUnivId());
        }

        // Both lookups run after both deletion attempts, showing that the refusal kept the used
        // certificate and did not bring back the one deleted before it.
        assertNull(ContainerTestSupport.crud().find(PropertyCertificate.class, unused.getId()));
        assertNotNull(ContainerTestSupport.crud().find(PropertyCertificate.class, used.getId()));
    }

    /** REQ-2 downloaded from the cadastre proxy: the certificate goes with its document. */
    @Test
    public void aDownloadedCertificateIsDeletedWithItsDocument() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        // The unit gets an asset id and a certificate owner, a client loaded by number through the
        // partner manager, before it is saved.
        unit.setAssetId("T29-FU-DELETE");
        unit.setPropertiCertificateOwner(ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class)
                .loadClient("1001", ContainerTestSupport.systemContext()));
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        // Authenticates a seeded user, whose id then goes into a method execution context placed
        // on the thread before the download runs.
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        MethodExecutionContextTreadLocal.set(new MethodExecutionContext(user.getId()));
        // The three trailing nulls are passed as they are; the returned document carries the
        // certificate that is deleted next.
        PropertyCertificateDocument document = bean.getPropertyCertificateDocument("REQ-2", unit, user, null, null, null);

        bean.deletePC(document.getPropertyCertificate(), ContainerTestSupport.systemContext());

        // A single deletePC call removes both the certificate and its document.
        assertNull(crud.find(PropertyCertificate.class, document.getPropertyCertificate().getId()));
        assertNull(crud.find(PropertyCertificateDocument.class, document.getId()));
    }

    /** A building of the certificate stands on a lot of another certificate kept in simplified evidence: the related lot goes with its evidence. */
    @Test
    public void aRelatedLotInSimplifiedEvidenceIsDeletedWithItsEvidence() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        PropertyCertificate certificate = certificate(false);
        // The lot and its evidence refer to each other, and the building-to-lot relationship is
        // also set on both sides. The query below finds the whole graph after only the building is
        // saved.
        LotSimplifiedEvidence evidence = new LotSimplifiedEvidence();
        evidence.setCadastreLotOrigin("RER");
        Lot lot = new Lot();
        lot.setLotSimplifiedEvidence(evidence);
        evidence.setLot(lot);
        RealEstateRelationship onLot = new RealEstateRelationship();
        onLot.setRealEstateTo(lot);
        Building building = new Building();
        building.setPropertyCertificate(certificate);
        building.getRealEstateRelFrom().add(onLot);
        onLot.setRealEstateFrom(building);
        crud.save(building, ContainerTestSupport.systemContext());
        // Reloads the lot through the relationship and fetches its evidence in the same query, so
        // the evidence id can be read after deletion without another load.
        lot = (Lot) crud.<RealEstateRelationship>runJPQLQuery("select r from RealEstateRelationship r join fetch r.realEstateTo t join fetch t.lotSimplifiedEvidence"
                + " where r.realEstateFrom.propertyCertificate.id = ?1", certificate.getId()).get(0).getRealEstateTo();

        ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class).deletePC(certificate, ContainerTestSupport.systemContext());

        assertNull(crud.find(PropertyCertificate.class, certificate.getId()));
        // The related lot and its evidence both disappear, though neither is attached to the
        // deleted certificate directly.
        assertNull(crud.find(Lot.class, lot.getId()));
        assertNull(crud.find(LotSimplifiedEvidence.class, lot.getLotSimplifiedEvidence().getId()));
    }
}
