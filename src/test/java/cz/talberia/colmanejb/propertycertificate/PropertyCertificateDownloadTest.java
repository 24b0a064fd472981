package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.model.user.User;

/** Downloading a property certificate of a functional unit from the cadastre proxy. */
public class PropertyCertificateDownloadTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void aRequestTheCadastreHasNoCertificateForIsRefusedAsNoCertificateSelected() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        Person owner = new Person();
        owner.setCluid("T23-OWNER");
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T23-FU-PC");
        unit.setPropertiCertificateOwner(ContainerTestSupport.crud().save(owner, ContainerTestSupport.systemContext()));
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());

        try {
            bean.getPropertyCertificateDocument("T23-NO-REQUEST", unit, user, null, null, null);
            fail("a certificate was downloaded for a request the cadastre does not know");
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cscollateral/noPCSelected"));
        }
    }
}
