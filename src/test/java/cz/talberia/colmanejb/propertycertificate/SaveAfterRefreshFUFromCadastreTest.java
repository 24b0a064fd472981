/*
 * Checks, with the container running, the save through the include manager bean that follows
 * refreshing a functional unit from the cadastre. Each test downloads REQ-3 for a new unit owned
 * by client 1001, selects the certificate's two lots and saves them as lot items on the unit. The
 * first test then refreshes the unit, marks both items for removal and saves with the certificates
 * the synchronization names. The second passes a null set or a null map to the save. Each save is
 * followed by a query that counts the unit's lot items.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.IncludeRealEstateItemFromPCManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

/** Refreshing a functional unit from the cadastre: the items the user marks for removal are saved as removed, each step in its own call as the UI makes them. */
public class SaveAfterRefreshFUFromCadastreTest {

    @After
    public void signOut() {
        // Clears the signed-in context that each test leaves on the thread.
        MethodExecutionContextTreadLocal.set(null);
    }

    /** REQ-3 (two lots in simplified evidence) downloaded to a unit whose items are both lots; the cadastre no longer lists them. */
    @Test
    public void bothLotsOfACertificateMarkedForRemovalAreTakenOffTheUnit() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // The system context is on the thread while the client loads; the signed-in context
        // replaces it before the download.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        Person owner = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).loadClient("1001", ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T38-FU-REFRESH");
        unit.setPropertiCertificateOwner(owner);
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        MethodExecutionContext ctx = new MethodExecutionContext(user.getId());
        MethodExecutionContextTreadLocal.set(ctx);
        PropertyCertificate certificate = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class)
                .getPropertyCertificateDocument("REQ-3", unit, user, null, null, null).getPropertyCertificate();
        IncludeRealEstateItemFromPCManager include = ContainerTestSupport.lookup("IncludeRealEstateItemFromPCManagerBean", IncludeRealEstateItemFromPCManager.class);
        // Every lot of the certificate is selected, so saveAction should make one lot item per
        // lot, which is two for REQ-3.
        certificate.setSelectedRealEstate(new HashSet<>(crud.<RealEstate>runJPQLQuery(
                "select r from Lot r where r.propertyCertificate.id = ?1", certificate.getId())));
        include.saveAction(certificate, ctx);
        assertEquals(2, crud.runJPQLQuery("select i.id from LotREAI i where i.asset.id = ?1", unit.getId()).size());

        CadastreSynchronizationManager synchronization = ContainerTestSupport.lookup("CadastreSynchronizationManagerBean", CadastreSynchronizationManager.class);
        CadastreSynchronizationComparisonDTO syncData = new CadastreSynchronizationComparisonDTO();
        // The unit is found again by id, so the refresh starts from its stored state, including
        // the two items just saved.
        syncData.setEntity(crud.find(FunctionalUnit.class, unit.getId()));
        syncData = synchronization.refreshReais(syncData);
        // Both saved items are listed as the unit's items after the refresh.
        assertEquals(2, syncData.getFuReais().size());
        // Marking every item for removal stands for the user's choice, which the save must carry
        // out.
        syncData.getFuReais().forEach(item -> item.setMarkedForCadastreSyncRemoval(true));
        // The certificates passed to the save come from the synchronization manager, not from the
        // download.
        Set<PropertyCertificate> certificates = synchronization.prepareNecessaryPCs(syncData);

        // The certificates go in as the problematic set, with an empty map, an empty set and null
        // in the other places.
        include.saveAfterRefreshFUFromCadastre(certificates, Collections.emptyMap(), Collections.<RealEstateAssetItem>emptySet(), null, ctx);

        assertEquals(Collections.emptyList(), crud.runJPQLQuery("select i.id from LotREAI i where i.asset.id = ?1", unit.getId()));
    }

    /** A null set of problematic certificates or a null map of simple ones counts as none, as the guard of the save takes it. */
    @Test
    public void aNullSetOrMapOfCertificatesCountsAsNone() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        Person owner = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).loadClient("1001", ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T60-FU-REFRESH-NULL");
        unit.setPropertiCertificateOwner(owner);
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        MethodExecutionContext ctx = new MethodExecutionContext(user.getId());
        MethodExecutionContextTreadLocal.set(ctx);
        PropertyCertificateManager certificates = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        PropertyCertificate certificate = certificates.getPropertyCertificateDocument("REQ-3", unit, user, null, null, null).getPropertyCertificate();
        IncludeRealEstateItemFromPCManager include = ContainerTestSupport.lookup("IncludeRealEstateItemFromPCManagerBean", IncludeRealEstateItemFromPCManager.class);
        certificate.setSelectedRealEstate(new HashSet<>(crud.<RealEstate>runJPQLQuery(
                "select r from Lot r where r.propertyCertificate.id = ?1", certificate.getId())));

        // With a null set, the map from the certificate to its shares drives the save; both lots
        // are still selected, so two lot items remain.
        include.saveAfterRefreshFUFromCadastre(null, Collections.singletonMap(certificate, new HashSet<>(certificates.getRealEstateShare(certificate.getId()))),
                Collections.<RealEstateAssetItem>emptySet(), null, ctx);
        assertEquals(2, crud.runJPQLQuery("select i.id from LotREAI i where i.asset.id = ?1", unit.getId()).size());

        // Emptying the selection and passing the certificate in the set, with a null map, takes
        // both lots off the unit.
        certificate.setSelectedRealEstate(new HashSet<>());
        include.saveAfterRefreshFUFromCadastre(Collections.singleton(certificate), null, Collections.<RealEstateAssetItem>emptySet(), null, ctx);
        assertEquals(Collections.emptyList(), crud.runJPQLQuery("select i.id from LotREAI i where i.asset.id = ?1", unit.getId()));
    }
}
