/*
 * Checks the certificate manager bean's lookups with the container running: region names resolved
 * from a territory code, entries ordered by section, shares listed per certificate, and
 * identification of a share's owner as its pledgers' partner. The owner test downloads two
 * certificates for one unit and adds two pledgers to each first share. It then runs
 * identifyRealEstateOwner inside a JTA transaction that the test begins and ends, and checks the
 * pledgers' partners afterwards.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

public class PropertyCertificateManagerBeanTest {

    @After
    public void signOut() {
        // Clears the thread's context, which the owner test sets and would otherwise leave for the
        // next test.
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void regionNameFollowsTheCodeChainToTheDistrictsCzechName() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);

        // territory 611484 -> city 582786 -> county 3702, whose description carries the same code to the district
        assertEquals("Okres Brno-město", bean.getRegionName("611484"));
        // Another territory, expected to resolve to the same district name.
        assertEquals("Okres Brno-město", bean.getRegionName("610186"));
        // territory 600016 -> city 554782 -> county and district 3100
        assertEquals("Hlavní město Praha", bean.getRegionName("600016"));
        // A territory the code chain does not know gives null rather than an exception.
        assertNull(bean.getRegionName("T-UNKNOWN"));
    }

    @Test
    public void certificateEntriesComeSortedBySectionWithUnsectionedLast() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // A bare certificate is enough, because only its id is needed to link and list the
        // entries.
        PropertyCertificate certificate = crud.save(new PropertyCertificate(), ContainerTestSupport.systemContext());
        // Saved out of order, with the null section second, so the expected order cannot come from
        // insertion order alone.
        for (String section : new String[] {"C", null, "A", "B"}) {
            PropertyCertificateEntry entry = new PropertyCertificateEntry();
            entry.setSection(section);
            entry.setPropertyCertificate(certificate);
            crud.save(entry, ContainerTestSupport.systemContext());
        }

        assertEquals(Arrays.asList("A", "B", "C", null), bean.getPropertyCertificateEntries(certificate.getId()).stream()
                .map(PropertyCertificateEntry::getSection).collect(Collectors.toList()));
    }

    /**
     * The share of REQ-1 (Jan Novák, client 1001) and the spouses' share of REQ-2 (Petra Svobodová first: a person of
     * her personal id is stored here unless client 1002 is, whose import another test makes), each with two pledgers,
     * loaded in the UI's transaction: the stored person of each first owner becomes the partner of its pledgers.
     */
    @Test
    public void theOwnerOfEachDownloadedShareBecomesThePartnerOfItsPledgers() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        // The system context is on the thread while the client is loaded; the signed-in user's
        // context replaces it below.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T29-FU-OWNERS");
        unit.setPropertiCertificateOwner(ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class)
                .loadClient("1001", ContainerTestSupport.systemContext()));
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        // The same ctx is put on the thread and later passed to identifyRealEstateOwner.
        MethodExecutionContext ctx = new MethodExecutionContext(user.getId());
        MethodExecutionContextTreadLocal.set(ctx);
        CrudManager crud = ContainerTestSupport.crud();
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        // The person is created only when none with that personal id is stored, so another test's
        // import of client 1002 is not duplicated.
        if (crud.runJPQLQuery("select p.id from Person p where p.personalId = ?1", "8055125678").isEmpty()) {
            Person petra = new Person();
            petra.setPersonalId("8055125678");
            petra.setSurname("Svobodová");
            crud.save(petra, ContainerTestSupport.systemContext());
        }
        // The transaction manager from OpenEJB's SystemInstance lets the test open and close the
        // transaction that the owner identification runs in.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        for (String[] request : new String[][] {{"REQ-1", "7501011234"}, {"REQ-2", "8055125678"}}) {
            Long certificateId = bean.getPropertyCertificateDocument(request[0], unit, user, null, null, null).getPropertyCertificate().getId();
            RealEstateShare share = bean.getRealEstateShare(certificateId).get(0);
            for (int i = 0; i < 2; i++) {
                RealEstatePledger pledger = new RealEstatePledger();
                pledger.setCadastreREShare(share);
                crud.save(pledger, ContainerTestSupport.systemContext());
            }
            // the share with two pledgers is listed once
            List<RealEstateShare> shares = bean.getRealEstateShare(certificateId);
            // A set smaller than the list would mean a share is listed more than once, for example
            // once for each of its two pledgers.
            assertEquals(new HashSet<RealEstateShare>(shares).size(), shares.size());

            tx.begin();
            try {
                // The share is found again by id inside the transaction before it is passed in.
                bean.identifyRealEstateOwner(crud.find(RealEstateShare.class, share.getId()), ctx);
                tx.commit();
            } finally {
                // A successful commit leaves STATUS_NO_TRANSACTION, so rollback runs only when a
                // transaction is still associated, as after an exception from
                // identifyRealEstateOwner.
                if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                    tx.rollback();
                }
            }

            // Both pledgers must now have as partner the stored person with the first owner's
            // personal id, hence the same id expected twice.
            assertEquals(Arrays.asList(request[1], request[1]), crud.runJPQLQuery(
                    "select o.personalId from RealEstatePledger p, Person o where o = p.partner and p.cadastreREShare.id = ?1", share.getId()));
        }
    }
}
