/*
 * Checks that writing an insurance history row for a DELETE transition with an empty change text
 * stores the insurance's own description as the row's target description. The test saves an
 * insurance through the container's CRUD manager and calls the history bean. It then reads the
 * rows back by target id and by the key "cscollateral/entityDeletedOperationForHistory", which is
 * the value a DELETE transition is stored under.
 */
package cz.talberia.colmanejb.history;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.CollateralAssetHistoryItem.TransitionsForHistory;
import cz.talberia.colman.model.history.InsuranceHistory;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.history.InsuranceHistoryManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class InsuranceHistoryManagerBeanTest {

    @Test
    public void historyRowKeepsTheInsuranceTextWhenNoChangeIsNamed() throws Exception {
        InsuranceHistoryManager bean = ContainerTestSupport.lookup("InsuranceHistoryManagerBean", InsuranceHistoryManager.class);
        Insurance insurance = new Insurance();
        insurance.setDescription("T6 Pojistka POJ-9");
        insurance = ContainerTestSupport.crud().save(insurance, ContainerTestSupport.systemContext());

        // The empty change text is the case under test: with no change named, the row must fall
        // back to the insurance's description.
        bean.createInsuranceHistory(insurance, TransitionsForHistory.DELETE, "", ContainerTestSupport.systemContext());

        List<InsuranceHistory> rows = ContainerTestSupport.crud().runJPQLQuery(
                "select h from InsuranceHistory h where h.targetId = ?1 and h.transition = ?2", InsuranceHistory.class, insurance.getId(),
                "cscollateral/entityDeletedOperationForHistory");
        // Exactly one row is expected, so any second row written for the same call fails the test
        // here.
        assertEquals(1, rows.size());
        assertEquals("T6 Pojistka POJ-9", rows.get(0).getTargetDescription());
    }
}
