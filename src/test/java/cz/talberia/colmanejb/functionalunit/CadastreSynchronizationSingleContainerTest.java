/*
 * Checks that a single-container cadastre refresh keeps only the matched items of the territory it
 * is asked for. The test saves a functional unit with one lot in each of two territories. Each lot
 * is tied to a saved certificate and carries the same pledge entry number, and each has an unsaved
 * cadastre-side counterpart with the same real estate id and ownership id. refreshReais gets all
 * of these with territory "CSC-T1", and only that territory's lot is expected among the matched
 * items.
 */
package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

/** The cadastre refresh of one ELN/NV container: a functional unit with lots in two cadastre territories. */
public class CadastreSynchronizationSingleContainerTest {

    @Test
    public void matchedItemsOfOtherTerritoriesAreLeftOut() throws Exception {
        // The context is set on the thread before any save; this test does not clear it
        // afterwards.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("CSC-FU-1");
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        Set<RealEstateAssetItem> cadastreItems = new HashSet<>();
        for (String territory : new String[] {"CSC-T1", "CSC-T2"}) {
            PropertyCertificate certificate = new PropertyCertificate();
            certificate.setCadastreTerritory(territory);
            certificate.setOwnershipCertificateId("OC-" + territory);
            certificate.setFunctionalUnit(unit);
            LotREAI item = new LotREAI();
            item.setAsset(unit);
            item.setRealEstateID("LOT-" + territory);
            // The certificate is saved first, and the item holds the saved instance that save
            // returns.
            item.setPropertyCertificate(crud.save(certificate, ContainerTestSupport.systemContext()));
            item.setPledgeRegistryEntryNumbers("V-77/2024-701");
            crud.save(item, ContainerTestSupport.systemContext());
            LotREAI fromCadastre = new LotREAI();
            fromCadastre.setRealEstateID("LOT-" + territory);
            fromCadastre.setOwnershipCertificateId("OC-" + territory);
            // The test does not save this cadastre-side copy; it carries the ownership id directly
            // rather than through a certificate.
            cadastreItems.add(fromCadastre);
        }
        CadastreSynchronizationComparisonDTO syncData = new CadastreSynchronizationComparisonDTO();
        // The unit is read back by id after its items are saved, rather than reusing the instance
        // saved before them.
        syncData.setEntity(crud.find(FunctionalUnit.class, unit.getId()));
        syncData.setCadastreReais(cadastreItems);
        syncData.setFromElnnv(true);
        syncData.setSingleContainerUpdate(true);
        syncData.setCadastreTerritory("CSC-T1");
        syncData.setPledgeRegistryEntryNumbers("V-77/2024-701");

        syncData = ContainerTestSupport.lookup("CadastreSynchronizationManagerBean", CadastreSynchronizationManager.class).refreshReais(syncData);

        // Both territories' lots carry matching ids, so a size of 1 shows the "CSC-T2" lot was
        // left out.
        assertEquals(1, syncData.getMatchColmanReais().size());
        assertEquals("LOT-CSC-T1", syncData.getMatchColmanReais().iterator().next().getRealEstateID());
    }
}
