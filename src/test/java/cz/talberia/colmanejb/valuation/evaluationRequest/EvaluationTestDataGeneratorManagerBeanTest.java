package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationTestDataGeneratorManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

/** The valuation test-data generator as a tester calls it after the sign-in. */
public class EvaluationTestDataGeneratorManagerBeanTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void anAssetIdAlreadyInUseIsRefusedWithoutGeneratingAnything() throws Exception {
        ContainerTestSupport.context();
        new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        FunctionalUnit existing = new FunctionalUnit();
        existing.setAssetId("T25-GEN-1");
        ContainerTestSupport.crud().save(existing, ContainerTestSupport.systemContext());

        try {
            ContainerTestSupport.lookup("EvaluationTestDataGeneratorManagerBean", EvaluationTestDataGeneratorManager.class).generateFunctionalUnitFunctionalUnitMerge("T25-GEN-1");
            fail("a second unit with the same asset id was generated");
        } catch (Exception e) {
            ContainerTestSupport.causeOf(e, IllegalArgumentException.class);
        }
        assertEquals(1, ContainerTestSupport.crud().runJPQLQuery("select f.id from FunctionalUnit f where f.assetId like 'T25-GEN-1%'").size());
    }
}
