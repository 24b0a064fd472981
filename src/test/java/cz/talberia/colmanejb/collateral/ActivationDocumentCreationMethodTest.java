package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/** The seeded collateralActivationDocumentCreationMethodDeterminationRule behind the activation document checks. */
public class ActivationDocumentCreationMethodTest {

    private MethodExecutionContext previous;

    @Before
    public void setContext() {
        previous = MethodExecutionContextTreadLocal.get();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(previous);
    }

    private static Collateral collateral(String documentCreationMethod) throws Exception {
        Collateral collateral = new Collateral();
        collateral.setDocumentCreationMethod(documentCreationMethod);
        return ContainerTestSupport.crud().save(collateral, ContainerTestSupport.systemContext());
    }

    @Test
    public void theMethodIsTheOneChosenOnTheCollateral() throws Exception {
        CollateralActivationDocumentSettingsManager bean = ContainerTestSupport.lookup("CollateralActivationDocumentSettingsManagerBean",
                CollateralActivationDocumentSettingsManager.class);

        assertEquals("GENERATED", bean.getCollateralActivationDocumentCreationMethod(collateral("GENERATED")));
        assertEquals("UPLOADED", bean.getCollateralActivationDocumentCreationMethod(collateral("UPLOADED")));
        assertNull(bean.getCollateralActivationDocumentCreationMethod(collateral(null)));
    }
}
