package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.workout.Cost;
import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** Deleting a workout cost: the seeded CalculateWorkoutOverviewDataOnDelete rule recalculates the client's totals first. */
public class DeleteCostAndRevenueTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    private static Cost cost(Partner client, String amount) throws Exception {
        Cost cost = new Cost();
        cost.setPartner(client);
        cost.setAmount(new BigDecimal(amount));
        cost.setAmountBccy(new BigDecimal(amount));
        return ContainerTestSupport.crud().save(cost, ContainerTestSupport.systemContext());
    }

    @Test
    public void costsOfAClientAndOneWithoutClientAreDeleted() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner client = new Partner();
        client.setCluid("R20-WO-" + System.nanoTime());
        client = crud.save(client, ContainerTestSupport.systemContext());
        Cost[] costs = {cost(client, "100"), cost(client, "40"), cost(null, "7")};

        for (Cost cost : costs) {
            BusinessMethods.find(CostAndRevenue.class, "deleteBusinessEntityMethod").execute(cost, ContainerTestSupport.systemContext());
        }

        for (Cost cost : costs) {
            assertNull(crud.find(Cost.class, cost.getId()));
        }
    }
}
