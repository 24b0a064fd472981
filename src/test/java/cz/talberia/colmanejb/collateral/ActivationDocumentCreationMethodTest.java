/*
 * Checks that CollateralActivationDocumentSettingsManager reports the document creation method
 * stored on a collateral. One collateral is saved per case while the test acts as the system user.
 * The values "GENERATED" and "UPLOADED" come back unchanged.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The seeded collateralActivationDocumentCreationMethodDeterminationRule behind the activation document checks. */
public class ActivationDocumentCreationMethodTest {

    /**
     * The rule from ContainerTestSupport.actingAsSystem wraps each test method.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Stores a bare collateral with only the creation method set, and hands the saved instance to
     * the bean.
     */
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
        // A collateral with no method gives null rather than a default value.
        assertNull(bean.getCollateralActivationDocumentCreationMethod(collateral(null)));
    }
}
