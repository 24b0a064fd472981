/*
 * Checks property certificate downloads for a functional unit through the certificate manager
 * bean, with the container running. Helpers save the unit and set the thread's method execution
 * context: first the system user, to load the client, then the signed-in user that the bean calls
 * run as. signedInJnovak must therefore come after client1001, so the signed-in context is the one
 * left on the thread. Each test checks either what a download stores or the ValidationException
 * message key of a refused one.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.DownloadNewVersionChanges;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

/** Downloading a property certificate of a functional unit from the cadastre proxy, on the signed-in user's thread as the UI calls it. */
public class PropertyCertificateDownloadTest {

    @After
    public void signOut() {
        // Clearing the thread-local keeps a context that a test set from leaking into the next
        // test, since the tests set it without removing it.
        MethodExecutionContextTreadLocal.set(null);
    }

    /** Client 1001 loaded from CRM as the system user. */
    private static Person client1001() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).loadClient("1001", ContainerTestSupport.systemContext());
    }

    private static User signedInJnovak() {
        // The authenticated user's id becomes a new method execution context on the thread,
        // replacing any context set before.
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        MethodExecutionContextTreadLocal.set(new MethodExecutionContext(user.getId()));
        return user;
    }

    /**
     * The owner may be null, as one test passes it to get a unit with no certificate owner. The
     * unit is saved under the system context and the stored copy is returned.
     */
    private static FunctionalUnit unit(String assetId, Person owner) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit.setPropertiCertificateOwner(owner);
        return ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
    }

    @Test
    public void aRequestTheCadastreHasNoCertificateForIsRefusedAsNoCertificateSelected() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        // No context is put on the thread here; the user is only passed to the bean.
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        Person owner = new Person();
        owner.setCluid("T23-OWNER");
        // The owner is a new person with only a cluid, saved directly instead of loaded as a
        // client.
        FunctionalUnit unit = unit("T23-FU-PC", ContainerTestSupport.crud().save(owner, ContainerTestSupport.systemContext()));

        try {
            bean.getPropertyCertificateDocument("T23-NO-REQUEST", unit, user, null, null, null);
            // Reached only when no exception is thrown; an exception of another type propagates
            // and fails the test as an error.
            fail("a certificate was downloaded for a request the cadastre does not know");
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cscollateral/noPCSelected"));
        }
    }

    /** REQ-1 is a newer version (validity 2024-05-01) of certificate 1234 of territory 610186; REQ-2 is another certificate. */
    @Test
    public void aNewVersionOfAStoredCertificateBringsItsRealEstatesAndAnotherCertificateIsRefused() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        // Loading the client first and signing in second leaves the signed-in user's context on
        // the thread for the bean calls.
        Person owner = client1001();
        User user = signedInJnovak();
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = unit("T27-FU-NEWPC", owner);
        PropertyCertificate old = new PropertyCertificate();
        old.setCadastreTerritory("610186");
        old.setOwnershipCertificateNumber("1234");
        old.setOwnershipCertValidityDate(new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime());
        old.setState("CREATED");
        old.setFunctionalUnit(unit);
        // The old certificate carries the territory and number the download is compared with, and
        // an earlier validity date than the downloaded version.
        old = crud.save(old, ContainerTestSupport.systemContext());

        // The last argument is the id of the stored certificate the download is compared against;
        // changes.getOldPC() must carry that id.
        DownloadNewVersionChanges changes = bean.getDownloadNewVersionChanges("REQ-1", unit, user, null, null, old.getId());

        assertEquals(old.getId(), changes.getOldPC().getId());
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 1).getTime(), changes.getNewPC().getOwnershipCertValidityDate());
        // Only the set of classes is compared, so this checks that a lot and a building are among
        // the new real estates not part of any unit, not how many of each there are.
        assertEquals(new HashSet<>(Arrays.asList(Lot.class, Building.class)),
                changes.getNewRE_NotPartOfAnyFU().stream().map(Object::getClass).collect(Collectors.toSet()));
        try {
            // Same unit and old certificate, but a request for another certificate, so the call
            // must refuse it as a different version.
            bean.getDownloadNewVersionChanges("REQ-2", unit, user, null, null, old.getId());
            fail("another certificate was taken as a new version");
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cscollateral/differentPCVersion"));
        }
    }

    /** A unit with no certificate owner downloads nothing, so a new version of its certificate brings no changes. */
    @Test
    public void aNewVersionForAUnitWithNoCertificateOwnerBringsNoChanges() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        User user = signedInJnovak();
        FunctionalUnit unit = unit("T60-FU-NOOWNER", null);
        PropertyCertificate old = new PropertyCertificate();
        old.setFunctionalUnit(unit);
        old = ContainerTestSupport.crud().save(old, ContainerTestSupport.systemContext());

        // A null result, not an exception, is the expected answer when the unit has no certificate
        // owner.
        assertNull(bean.getDownloadNewVersionChanges("REQ-1", unit, user, null, null, old.getId()));
    }

    /**
     * REQ-1 (Brno, a lot with its building on two lots, owner Jan Novák) and REQ-2 (Praha, a unit in a building
     * of another certificate, spouses' community property), REQ-3 (two lots in simplified evidence): stored with their entries and related real estates, a
     * root lot keyed in its certificate's territory as the cadastre keys it, the document linked to the certificate.
     */
    @Test
    public void eachCertificateIsStoredWithItsRealEstatesAndOwnersAndUploadedAndASecondDownloadIsRefused() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        Person owner = client1001();
        User user = signedInJnovak();
        CrudManager crud = ContainerTestSupport.crud();
        // Each row holds the request id, territory, certificate number, first owner's description,
        // sorted real estate types, sorted entry sections, sorted relationship target UUIDs and
        // sorted lot ids, with lists joined by commas. For example, REQ-1's types query ordered by
        // type returns BUILDING then LOT, which join to "BUILDING,LOT".
        for (String[] request : new String[][] {
                {"REQ-1", "610186", "1234", "Novák Jan 7501011234", "BUILDING,LOT", "B1,C", "RE-1,RE-3", "LOT/610186/LANDLOT/PKN/456/2"},
                {"REQ-2", "600016", "5678", "Svobodová Petra 8055125678", "UNIT", "C", "RE-12", ""},
                {"REQ-3", "611484", "910", "Novák Jan 7501011234", "LOT,LOT", "C", "", "LOT/611484//PZE/120/,LOT/611484//PZE/121/"}}) {
            // Each request gets its own unit, with the request id in its asset id, and every unit
            // is owned by client 1001.
            FunctionalUnit unit = unit("T27-FU-" + request[0], owner);

            PropertyCertificateDocument document = bean.getPropertyCertificateDocument(request[0], unit, user, null, null, null);

            assertEquals("PROPERTY_CERTIFICATE", document.getDocumentType());
            // The document is found again as a Document, and a set documentId is what marks the
            // upload.
            assertTrue(crud.find(Document.class, document.getId()).getDocumentId() != null);
            PropertyCertificate stored = crud.find(PropertyCertificate.class, document.getPropertyCertificate().getId());
            assertEquals("CREATED", stored.getState());
            assertEquals(request[1], stored.getCadastreTerritory());
            assertEquals(request[2], stored.getOwnershipCertificateNumber());
            // Every query is ordered, so the joined string is stable and can be compared with the
            // row as text.
            assertEquals(request[4], String.join(",", crud.<String>runJPQLQuery(
                    "select r.realEstateType from RealEstate r where r.propertyCertificate.id = ?1 order by r.realEstateType", stored.getId())));
            assertEquals(request[5], String.join(",", crud.<String>runJPQLQuery(
                    "select e.section from PropertyCertificateEntry e where e.propertyCertificate.id = ?1 order by e.section", stored.getId())));
            assertEquals(request[6], String.join(",", crud.<String>runJPQLQuery("select r.realEstateTo.objectUUID from RealEstateRelationship r"
                    + " where r.realEstateFrom.propertyCertificate.id = ?1 order by r.realEstateTo.objectUUID", stored.getId())));
            // Compared as a one-element list, so the certificate must have exactly one share row
            // with a first owner, and that owner's description must match.
            assertEquals(Collections.singletonList(request[3]), crud.runJPQLQuery(
                    "select o.description from RealEstateShare s join s.shareOwner1 o where s.propertyCertificate.id = ?1", stored.getId()));
            // Lot ids carry the territory of their certificate; for example, REQ-1's root lot id
            // begins with LOT/610186.
            assertEquals(request[7], String.join(",", crud.<String>runJPQLQuery(
                    "select l.realEstateID from Lot l where l.propertyCertificate.id = ?1 order by l.realEstateID", stored.getId())));
            // The partner matches the unit's certificate owner, client 1001, even for REQ-2, whose
            // share owner's description is another person's.
            assertEquals("1001", bean.getPartnerForPC(stored.getId()).getCluid());
            try {
                // A second download of the same request to the same unit must be refused with the
                // existing-certificate key.
                bean.getPropertyCertificateDocument(request[0], unit, user, null, null, null);
                fail("the certificate was downloaded twice");
            } catch (ValidationException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("cscollateral/existedPC"));
            }
        }
    }
}
