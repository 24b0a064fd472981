package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

/** The descriptions the real estates of a property certificate downloaded from the cadastre proxy get from the cadastre code lists. */
public class DownloadedRealEstateDescriptionTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /** The descriptions of the certificate's real estates, by key, downloaded for a new unit of client 1001 as the UI downloads it. */
    private static List<String> download(String request) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        Person owner = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).loadClient("1001", ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T40-FU-" + request);
        unit.setPropertiCertificateOwner(owner);
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        MethodExecutionContextTreadLocal.set(new MethodExecutionContext(user.getId()));
        Long certificate = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class)
                .getPropertyCertificateDocument(request, unit, user, null, null, null).getPropertyCertificate().getId();
        return crud.runJPQLQuery("select r.description from RealEstate r where r.propertyCertificate.id = ?1 order by r.realEstateID", certificate);
    }

    /** REQ-1: a land lot and the building on it and on a building lot; REQ-2: a flat; REQ-3: two lots in simplified evidence. */
    @Test
    public void lotsBuildingsAndUnitsAreNamedByTheirNumbersTypesAndLots() throws Exception {
        List<String> brno = download("REQ-1");
        String building = brno.get(0);
        assertTrue(building, building.startsWith("Budova č.p. 12 část obce Černá Pole na pozemcích ")
                && building.contains("Parcela č. 456/2") && building.contains("Parcela St. č. 456/3"));
        assertEquals("Parcela č. 456/2, výměra 812 m2, Na pozemku stojí stavba č.p. 12", brno.get(1));
        assertEquals(Arrays.asList("Byt č. 1520/14"), download("REQ-2"));
        assertEquals(Arrays.asList("EN parcela č. 120, výměra 530 m2", "EN parcela č. 121, výměra 210 m2"), download("REQ-3"));
    }
}
