/*
 * Checks the cadastre site and district that ELNNVManagerBean proposes for an unsaved ELNNV, taken
 * from the cadastre territories of the lots pledged in its pledge containers. It also checks
 * whether the bean flags lots lying in different districts. Each container holds one saved pledger
 * per territory, linked to a saved lot whose property certificate carries the territory. The
 * result is flattened into one string of site, district and warning.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The cadastre site and district an ELNNV proposes, from the territories of its pledged lots, as the UI asks for them. */
public class ELNNVCadastrePreselectionTest {

    /**
     * Applied around each test method as a JUnit rule, signing in JNovak.
     */
    @Rule
    public final TestRule signedIn = ContainerTestSupport.signedIn("JNovak");

    /** A pledge container with a pledged lot of each territory. */
    private static PrnRealEstatePledgeContainer container(String... territories) throws Exception {
        // Certificate, lot and pledger are saved in that order, each before the entity that refers
        // to it.
        CrudManager crud = ContainerTestSupport.crud();
        PrnRealEstatePledgeContainer container = new PrnRealEstatePledgeContainer();
        for (String territory : territories) {
            PropertyCertificate certificate = new PropertyCertificate();
            certificate.setCadastreTerritory(territory);
            LotREAI lot = new LotREAI();
            lot.setPropertyCertificate(crud.save(certificate, ContainerTestSupport.systemContext()));
            RealEstatePledger pledger = new RealEstatePledger();
            pledger.setRealEstateAssetItem(crud.save(lot, ContainerTestSupport.systemContext()));
            // The container itself is never saved; only its pledger links are.
            container.getPrnRealEstatePledgerLinks().add(crud.save(pledger, ContainerTestSupport.systemContext()));
        }
        return container;
    }

    private static String preselect(PrnRealEstatePledgeContainer... containers) throws Exception {
        ELNNV elnnv = new ELNNV();
        // The ELNNV stays unsaved, and the instance the bean returns is the one read.
        elnnv.getPrnRealEstatePledgeContainers().addAll(Arrays.asList(containers));
        elnnv = ContainerTestSupport.lookup("ELNNVManagerBean", ELNNVManager.class).preselectCadastreValues(elnnv);
        // The district is read through the field helper; the warning flag prints as true or false.
        return elnnv.getCadastreSite() + " " + ContainerTestSupport.field(elnnv, "cadastreDistrict") + " " + elnnv.isCadastreDistrictWarning();
    }

    /** Brno's territories lie in site 702 of district 3702, Praha's in site 101 of district 3100: lots of both districts warn. */
    @Test
    public void theSiteOfMostLotsAndItsDistrictAreProposedAndLotsOfTwoDistrictsWarn() throws Exception {
        assertEquals("702 3702 false", preselect(container("610186", "610372")));
        assertEquals("101 3100 false", preselect(container("600016")));
        // Two Brno lots against one Praha lot: the site with more lots, 702, and its district 3702
        // win, and the warning turns true.
        assertEquals("702 3702 true", preselect(container("610186", "610372"), container("600016")));
    }
}
