package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.workout.AssignmentRevenue;
import cz.talberia.colman.model.workout.Cost;
import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colmanapi.partner.PartnerManager;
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

    /** The client's workout totals after the delete, read in the host's transaction the business method runs in. */
    private static Map<String, Object> totalsAfterDeleting(Partner client, Cost cost) throws Exception {
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            BusinessMethods.find(CostAndRevenue.class, "deleteBusinessEntityMethod")
                    .execute(ContainerTestSupport.crud().find(Cost.class, cost.getId()), ContainerTestSupport.systemContext());
            return ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).findPartner(client).getDynamicFieldMap();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    @Test
    public void theClientsTotalCostLeavesOutTheDeletedCostAndItsRevenues() throws Exception {
        for (String cluid : new String[] {"R28-WO-1", "R28-WO-2"}) {
            Partner client = new Partner();
            client.setCluid(cluid);
            client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
            cost(client, "100");
            Cost deleted = cost(client, "250");
            AssignmentRevenue revenue = new AssignmentRevenue();
            revenue.setPartner(client);
            revenue.setAmountBccy(new BigDecimal("40"));
            ContainerTestSupport.crud().save(revenue, ContainerTestSupport.systemContext());

            Map<String, Object> totals = totalsAfterDeleting(client, deleted);

            assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) totals.get("totalCost")));
            assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) totals.get("netIncome")));
        }
    }
}
