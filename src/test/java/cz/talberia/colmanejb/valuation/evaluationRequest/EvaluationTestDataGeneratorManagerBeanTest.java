/*
 * Calls the valuation test-data generator after a sign-in and checks the data it leaves. It must
 * leave exactly one evaluation request for the asset id, linking a unit to a temporary unit named
 * after it with "_tmp". Both units must be in state "modeled" with one certificate, five shares
 * and CREATED items that sit on their own unit's certificate. Generating the same asset id a
 * second time must be refused without adding units.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationTestDataGeneratorManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.ejb.core.CrudManager;

/** The valuation test-data generator as a tester calls it after the sign-in. */
public class EvaluationTestDataGeneratorManagerBeanTest {

    @After
    public void signOut() {
        // Clears the thread's context after the test, so the sign-in does not carry over to other
        // tests on the same thread.
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void aUnitAndItsTemporaryUnitAreGeneratedWithAWmpRequestAndAnAssetIdInUseIsRefused() throws Exception {
        ContainerTestSupport.context();
        // The result of the sign-in is not kept; the call only comes first, in the order a tester
        // would use.
        new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        EvaluationTestDataGeneratorManager bean = ContainerTestSupport.lookup("EvaluationTestDataGeneratorManagerBean", EvaluationTestDataGeneratorManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // nanoTime keeps the asset id unused in a store that already holds data from earlier runs.
        String assetId = "T25-GEN-" + System.nanoTime();

        bean.generateFunctionalUnitFunctionalUnitMerge(assetId);

        // r.id is selected last so that positions 4 and 5, the unit's evaluationRequest and
        // actualEvaluationRequest, can be compared with it.
        List<Object[]> requests = crud.runJPQLQuery("select r.functionalUnit.assetId, r.tempFunctionalUnit.assetId, r.evaluationId,"
                + " r.evaluationState, r.functionalUnit.evaluationRequest.id, r.functionalUnit.actualEvaluationRequest.id, r.id"
                + " from EvaluationRequest r where r.assetId = ?1", assetId);
        assertEquals(1, requests.size());
        Object[] request = requests.get(0);
        assertEquals(assetId, request[0]);
        assertEquals(assetId + "_tmp", request[1]);
        // Both the evaluation id and the evaluation state of the request are WMP.
        assertEquals("WMP", request[2]);
        assertEquals("WMP", request[3]);
        // The unit points at the new request both as its evaluation request and as its actual one.
        assertEquals(request[6], request[4]);
        assertEquals(request[6], request[5]);
        // The same checks run for the unit and for its temporary unit.
        for (String unit : new String[] {assetId, assetId + "_tmp"}) {
            assertEquals("modeled", crud.runJPQLQuery("select f.state from FunctionalUnit f where f.assetId = ?1", unit).get(0));
            assertEquals(1, crud.runJPQLQuery("select c.id from PropertyCertificate c where c.functionalUnit.assetId = ?1", unit).size());
            // Exactly five shares hang off the unit's certificate.
            assertEquals(5, crud.runJPQLQuery("select s.id from RealEstateShare s where s.propertyCertificate.functionalUnit.assetId = ?1", unit).size());
            List<Object[]> items = crud.runJPQLQuery("select i.propertyCertificate.functionalUnit.assetId, i.state from RealEstateAssetItem i"
                    + " where i.asset.assetId = ?1", unit);
            // The items must not be empty, so the loop below checks at least one row.
            assertFalse(items.isEmpty());
            for (Object[] item : items) {
                // Each item's certificate belongs to the same unit as the item itself.
                assertEquals(unit, item[0]);
                assertEquals("CREATED", item[1]);
            }
        }

        try {
            bean.generateFunctionalUnitFunctionalUnitMerge(assetId);
            fail("a second unit with the same asset id was generated");
        } catch (Exception e) {
            // The exception chain must contain an IllegalArgumentException.
            ContainerTestSupport.causeOf(e, IllegalArgumentException.class);
        }
        // The pattern assetId + "%" matches both the unit and its "_tmp" unit, so a count of 2
        // means the refused call saved no further unit.
        assertEquals(2, crud.runJPQLQuery("select f.id from FunctionalUnit f where f.assetId like ?1", assetId + "%").size());
    }
}
