/*
 * For each of two territories, builds a unit in territory 610186 with city Brno and gives it two
 * certificates: one of that territory and one of the other. It deletes the own-territory
 * certificate through the bean, then reads the unit back to compare territory, city, region and
 * zip code with the expected row. The after-method clears the thread-local execution context so
 * nothing carries over to other tests.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.ejb.core.CrudManager;

/** A unit whose certificate of its own territory is deleted takes territory, city, region and zip code from the one left. */
public class FunctionalUnitAddressFromCertificateTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Saves a CREATED certificate of the given territory for the unit and returns the saved
     * instance, which is what deletePC is given.
     */
    private static PropertyCertificate certificate(FunctionalUnit unit, String territory) throws Exception {
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setCadastreTerritory(territory);
        certificate.setState("CREATED");
        certificate.setFunctionalUnit(unit);
        return ContainerTestSupport.crud().save(certificate, ContainerTestSupport.systemContext());
    }

    /** Territory 600016 names its city, region and zip code; 611484 names only its cadastre city code (CBCOL_CadastreCity), no city. */
    @Test
    public void theAddressIsReadFromTheTagsOfTheRemainingCertificatesTerritory() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        CrudManager crud = ContainerTestSupport.crud();
        // Each row lists the expected territory, city, region and zip code. In the null row the
        // unit's city, Brno, must become null rather than stay, because the remaining territory
        // names no city.
        for (String[] remaining : new String[][] {{"600016", "Praha", "Hlavní město Praha", "11000"}, {"611484", null, null, null}}) {
            FunctionalUnit unit = new FunctionalUnit();
            // Putting the territory code in the asset id keeps the two units apart.
            unit.setAssetId("T30-ADDR-" + remaining[0]);
            unit.setCadastreTerritory("610186");
            unit.setCity("Brno");
            unit = crud.save(unit, ContainerTestSupport.systemContext());
            PropertyCertificate own = certificate(unit, "610186");
            certificate(unit, remaining[0]);

            bean.deletePC(own, ContainerTestSupport.systemContext());

            FunctionalUnit stored = crud.find(FunctionalUnit.class, unit.getId());
            // Compared as arrays, so all four fields must match, nulls included.
            assertArrayEquals(remaining, new String[] {stored.getCadastreTerritory(), stored.getCity(), stored.getRegion(), stored.getZipCode()});
        }
    }
}
