/*
 * Calls the new-version comparison on two certificates of one functional unit that exist only in
 * memory. It checks into which lists the old certificate's asset items and the new certificate's
 * real estates are sorted. The helpers wire both sides of each association by hand, since nothing
 * is saved. Only real estate id strings tie old items to new real estates. The second comparison
 * differs from the first only in the new certificate's ownership share string.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colmanapi.propertycertificate.DownloadNewVersionChanges;
import cz.talberia.colmanejb.ContainerTestSupport;

public class DownloadNewVersionManagerBeanTest {

    /**
     * Each certificate gets state CREATED, is added to the unit's list and holds one share with
     * the same owner identification. The two certificates can therefore differ in owners only
     * through the share string passed here.
     */
    private static PropertyCertificate certificate(FunctionalUnit unit, String ownerShare) {
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setState("CREATED");
        certificate.setFunctionalUnit(unit);
        unit.getPropertyCertificates().add(certificate);
        RealEstateShare share = new RealEstateShare();
        share.setOwnerIdentification("OWNER-1");
        share.setOwnershipShare(ownerShare);
        certificate.getRealEstateShares().add(share);
        return certificate;
    }

    /**
     * Old-side asset items are lot items carrying nothing but a real estate id.
     */
    private static RealEstateAssetItem item(PropertyCertificate certificate, String realEstateId) {
        LotREAI item = new LotREAI();
        item.setRealEstateID(realEstateId);
        certificate.getRealEstateAssetItems().add(item);
        return item;
    }

    /**
     * New-side real estates are lots identified only by id, with no asset item of their own.
     */
    private static RealEstate realEstate(PropertyCertificate certificate, String realEstateId) {
        Lot lot = new Lot();
        lot.setRealEstateID(realEstateId);
        certificate.getRealEstates().add(lot);
        return lot;
    }

    @Test
    public void itemsAreSortedByWhetherTheNewCertificateStillHoldsThemAndWhetherOwnersChanged() throws Exception {
        DownloadNewVersionManagerBean bean = ContainerTestSupport.lookup("DownloadNewVersionManagerBean", DownloadNewVersionManagerBean.class);
        FunctionalUnit unit = new FunctionalUnit();
        PropertyCertificate oldPC = certificate(unit, "1/1");
        RealEstateAssetItem kept = item(oldPC, "RE-KEPT");
        RealEstateAssetItem gone = item(oldPC, "RE-GONE");
        PropertyCertificate newPC = certificate(unit, "1/1");
        realEstate(newPC, "RE-KEPT");
        RealEstate added = realEstate(newPC, "RE-NEW");

        // RE-KEPT is on both sides, RE-GONE is only among the old items, and RE-NEW is only on the
        // new certificate.
        DownloadNewVersionChanges changes = bean.getChanges(oldPC, newPC);

        assertEquals(1, changes.getOldREAI_OnNewPC_NoOwnersChanged().size());
        // This compares identity, not equality: the entry's oldREAI must be the very item created
        // above.
        assertTrue(changes.getOldREAI_OnNewPC_NoOwnersChanged().get(0).oldREAI == kept);
        assertTrue(changes.getOldREAI_NotPartOfAnyPC().contains(gone));
        assertTrue(changes.getNewRE_NotPartOfAnyFU().contains(added));

        // Changes the new certificate's only share from 1/1 to 1/2, which must count as an owner
        // change although the owner identification stays the same.
        newPC.getRealEstateShares().iterator().next().setOwnershipShare("1/2");
        DownloadNewVersionChanges ownersChanged = bean.getChanges(oldPC, newPC);

        // one owner stays within the "few owners" limit (5) and the old items share their (no) pledgers
        assertEquals(1, ownersChanged.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners().size());
        assertTrue(ownersChanged.getOldREAI_OnNewPC_NoOwnersChanged().isEmpty());
    }
}
