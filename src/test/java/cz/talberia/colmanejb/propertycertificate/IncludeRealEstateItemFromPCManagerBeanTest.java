/*
 * Runs the certificate's importItem business method, once per selection of real estates, inside a
 * transaction the test opens itself. It then checks which asset items the functional unit ends up
 * with. Each run reloads the certificate inside the transaction, replaces its selection with
 * freshly found real estates and commits, and the items are then read back by query. A selection
 * replaces the previous items rather than adding to them. Once an activated collateral rests on
 * the unit, an empty selection is refused with a validation error and the items stay unchanged.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/** Including real estates of a property certificate in its unit: the certificate's "importItem" operation in the UI's transaction. */
public class IncludeRealEstateItemFromPCManagerBeanTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * The certificate and the real estates are loaded inside the transaction the business method
     * runs in, so the cleared and refilled selection is what the method sees.
     */
    private static void include(Long certificateId, MethodExecutionContext ctx, RealEstate... selected) throws Exception {
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            PropertyCertificate certificate = ContainerTestSupport.crud().find(PropertyCertificate.class, certificateId);
            certificate.getSelectedRealEstate().clear();
            for (RealEstate realEstate : selected) {
                certificate.getSelectedRealEstate().add(ContainerTestSupport.crud().find(RealEstate.class, realEstate.getId()));
            }
            BusinessMethods.find(PropertyCertificate.class, "importItem").execute(certificate, ctx);
            tx.commit();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    private static List<Object> itemsOf(FunctionalUnit unit) throws Exception {
        // Returns the real estate ids of the unit's items in sorted order, so results compare with
        // a fixed ordered list.
        return ContainerTestSupport.crud().runJPQLQuery("select i.realEstateID from RealEstateAssetItem i where i.asset.id = ?1 order by i.realEstateID", unit.getId());
    }

    @Test
    public void selectedRealEstatesBecomeTheUnitsItemsButTheLastOneOfAnActiveCollateralStays() throws Exception {
        ContainerTestSupport.context();
        // The context carries the authenticated user's id and is passed explicitly to every
        // import.
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext());
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setFunctionalUnit(unit);
        certificate = crud.save(certificate, ContainerTestSupport.systemContext());
        Lot[] lots = new Lot[3];
        for (int i = 0; i < lots.length; i++) {
            lots[i] = new Lot();
            // Each lot gets a distinct real estate id ending in its index and belongs to the
            // certificate.
            lots[i].setRealEstateID("T25-INC-" + i);
            lots[i].setPropertyCertificate(certificate);
            lots[i] = crud.save(lots[i], ContainerTestSupport.systemContext());
        }

        // Selecting lots 0 and 1 creates items for exactly those two.
        include(certificate.getId(), ctx, lots[0], lots[1]);
        assertEquals(Arrays.asList("T25-INC-0", "T25-INC-1"), itemsOf(unit));

        // Selecting lots 1 and 2 keeps 1, adds 2 and drops 0, so the items follow the selection.
        include(certificate.getId(), ctx, lots[1], lots[2]);
        assertEquals(Arrays.asList("T25-INC-1", "T25-INC-2"), itemsOf(unit));

        Collateral collateral = new Collateral();
        // An activated collateral on the unit is what makes removing every item a refused case.
        collateral.setState("activated");
        collateral.setCollateralAsset(crud.find(FunctionalUnit.class, unit.getId()));
        crud.save(collateral, ContainerTestSupport.systemContext());
        try {
            // No real estates are selected, so this import would remove every item of the unit.
            include(certificate.getId(), ctx);
            fail("the unit of an active collateral was left without items");
        } catch (ValidationException e) {
            assertEquals("cscollateral/cannotUnlinkLastAssetItem", e.getValidationResults().get(0).getValidationMessageUnivId());
        }
        // The refused import was rolled back by the helper, so the items from the second import
        // remain.
        assertEquals(Arrays.asList("T25-INC-1", "T25-INC-2"), itemsOf(unit));
    }
}
