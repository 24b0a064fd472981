/*
 * Deletes workout costs and realization revenues through the framework's
 * deleteBusinessEntityMethod, looked up on the CostAndRevenue or DCCostAndRevenue base class, and
 * checks what the delete leaves behind. For the totals, the tests begin a JTA transaction on
 * OpenEJB's TransactionManager, run the delete and read the client's dynamic field map through
 * PartnerManager.findPartner before that transaction ends, so the map reflects the delete.
 * totalsAfterDeleting then rolls back, while deleteAndReadTotals commits. The revenues are built
 * as a main record with per-client splits and saved through their save business method first, the
 * same way the deletes later receive them.
 */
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

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.workout.AssignmentRevenue;
import cz.talberia.colman.model.workout.Cost;
import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colman.model.workout.DCCostAndRevenue;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** Deleting a workout cost: the seeded CalculateWorkoutOverviewDataOnDelete rule recalculates the client's totals first. */
public class DeleteCostAndRevenueTest {

    /**
     * Each test runs inside the ContainerTestSupport.actingAsSystem() rule.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Stores a cost directly through the CRUD manager with the same value in amount and
     * amountBccy; the client may be null.
     */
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
        // The nanoTime suffix keeps the cluid of this client apart from any client saved earlier.
        client.setCluid("R20-WO-" + System.nanoTime());
        client = crud.save(client, ContainerTestSupport.systemContext());
        // The third cost has no client, so the delete must also go through when there is no
        // partner whose totals could be recalculated.
        Cost[] costs = {cost(client, "100"), cost(client, "40"), cost(null, "7")};

        for (Cost cost : costs) {
            // The delete is looked up on the CostAndRevenue base class and is handed each Cost
            // instance as it was saved.
            BusinessMethods.find(CostAndRevenue.class, "deleteBusinessEntityMethod").execute(cost, ContainerTestSupport.systemContext());
        }

        for (Cost cost : costs) {
            assertNull(crud.find(Cost.class, cost.getId()));
        }
    }

    /** The client's workout totals after the delete, read in the host's transaction the business method runs in. */
    private static Map<String, Object> totalsAfterDeleting(Partner client, Cost cost) throws Exception {
        // The transaction is begun before the business method runs, so the delete and the
        // findPartner read below share it.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            BusinessMethods.find(CostAndRevenue.class, "deleteBusinessEntityMethod")
                    .execute(ContainerTestSupport.crud().find(Cost.class, cost.getId()), ContainerTestSupport.systemContext());
            return ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).findPartner(client).getDynamicFieldMap();
        } finally {
            // Whenever a transaction is still associated, it is rolled back, so nothing of the
            // delete is committed and the totals are only observed.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    @Test
    public void theClientsTotalCostLeavesOutTheDeletedCostAndItsRevenues() throws Exception {
        // The same scenario runs once for each of the two fixed cluids.
        for (String cluid : new String[] {"R28-WO-1", "R28-WO-2"}) {
            Partner client = new Partner();
            client.setCluid(cluid);
            client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
            // The client has costs of 100 and 250 and an assignment revenue of 40 in amountBccy;
            // the 250 cost is the one deleted.
            cost(client, "100");
            Cost deleted = cost(client, "250");
            AssignmentRevenue revenue = new AssignmentRevenue();
            revenue.setPartner(client);
            revenue.setAmountBccy(new BigDecimal("40"));
            ContainerTestSupport.crud().save(revenue, ContainerTestSupport.systemContext());

            Map<String, Object> totals = totalsAfterDeleting(client, deleted);

            // Only the remaining 100 is counted in totalCost, and netIncome is expected as -100,
            // so the 40 assignment revenue does not enter it.
            assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) totals.get("totalCost")));
            assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) totals.get("netIncome")));
        }
    }

    private static Partner client(String cluid) throws Exception {
        Partner client = new Partner();
        // The caller's prefix plus nanoTime gives a cluid of its own to every client.
        client.setCluid(cluid + System.nanoTime());
        return ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
    }

    /**
     * Every call stores a new loan with the same loan number; the revenues below refer to it only
     * through their splits.
     */
    private static BasicLoan loan() throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setLoanNumber("R36-L");
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    /** Deletes the revenue through the delete business method in the host's transaction, and reads the clients' totals in it before the commit. */
    private static Map<String, Object>[] deleteAndReadTotals(Class<?> type, Object revenue, Partner... clients) throws Exception {
        // Unlike totalsAfterDeleting, this commits after reading. After a successful commit the
        // status is STATUS_NO_TRANSACTION, so the finally rolls back only when a step before the
        // commit threw.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            BusinessMethods.find(type, "deleteBusinessEntityMethod").execute(revenue, ContainerTestSupport.systemContext());
            // A generic array cannot be created directly, so a raw Map array is made and the
            // unchecked warning is suppressed.
            @SuppressWarnings("unchecked")
            Map<String, Object>[] totals = new Map[clients.length];
            for (int i = 0; i < clients.length; i++) {
                // The maps come back in the order the clients were passed, one per client.
                totals[i] = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).findPartner(clients[i]).getDynamicFieldMap();
            }
            tx.commit();
            return totals;
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    /** A revenue split between two clients, saved through its save business method as the form saves it; the instance the form then holds. */
    private static RealizationRevenue revenue(Partner first, String firstAmount, Partner second, String secondAmount) throws Exception {
        // The main revenue is not saved beforehand; the splits point at it and the whole graph
        // goes to the save method at once.
        RealizationRevenue revenue = new RealizationRevenue();
        BasicLoan loan = loan();
        // Each pair holds a client and its amount as a string; both are cast back when read.
        for (Object[] client : new Object[][] {{first, firstAmount}, {second, secondAmount}}) {
            RealizationRevenue split = new RealizationRevenue();
            split.setMainLoanSplit(revenue);
            split.setPartner((Partner) client[0]);
            split.setLoan(loan);
            split.setAmount(new BigDecimal((String) client[1]));
            // amountBccy copies the amount.
            split.setAmountBccy(split.getAmount());
            revenue.getOtherLoanSplits().add(split);
        }
        // The returned instance is the one whose id the tests use to find the revenue and its
        // splits again.
        return (RealizationRevenue) BusinessMethods.find(RealizationRevenue.class, "saveBusinessEntityMethod").execute(revenue, ContainerTestSupport.systemContext());
    }

    @Test
    public void aRealizationRevenueGoesWithItsSplitsAndEachClientsIncomeLeavesItOut() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner first = client("R36-RR-1-");
        Partner second = client("R36-RR-2-");
        // The deleted revenue splits 60 and 40 between the clients, and the kept one splits 20 and
        // 10.
        RealizationRevenue deleted = revenue(first, "60", second, "40");
        RealizationRevenue kept = revenue(first, "20", second, "10");

        // With the deleted revenue gone, the first client's incomeRealization is expected to be 20
        // and the second client's totalRevenues 10, which are the kept splits alone.
        Map<String, Object>[] totals = deleteAndReadTotals(CostAndRevenue.class, deleted, first, second);

        assertNull(crud.find(RealizationRevenue.class, deleted.getId()));
        String splitsOf = "select r from RealizationRevenue r where r.mainLoanSplit.id = ?";
        // The deleted revenue takes its splits with it, while the kept revenue still has its two.
        assertEquals(0, crud.runJPQLQuery(splitsOf, RealizationRevenue.class, deleted.getId()).size());
        assertEquals(2, crud.runJPQLQuery(splitsOf, RealizationRevenue.class, kept.getId()).size());
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) totals[0].get("incomeRealization")));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) totals[1].get("totalRevenues")));
    }

    @Test
    public void aDcRealizationRevenueGoesWithItsSplitsAndTheClientsDcIncomeLeavesItOut() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner client = client("R36-DCRR-");
        BasicLoan loan = loan();
        DCRealizationRevenue revenue = new DCRealizationRevenue();
        // Both splits, 25 and 15, belong to the one client, so once the revenue is deleted that
        // client has no daughter-company realization income left.
        for (String amount : new String[] {"25", "15"}) {
            DCRealizationRevenue split = new DCRealizationRevenue();
            split.setMainLoanSplit(revenue);
            split.setPartner(client);
            split.setLoan(loan);
            split.setAmount(new BigDecimal(amount));
            split.setAmountBccy(split.getAmount());
            revenue.getOtherLoanSplits().add(split);
        }
        revenue = (DCRealizationRevenue) BusinessMethods.find(DCRealizationRevenue.class, "saveBusinessEntityMethod")
                .execute(revenue, ContainerTestSupport.systemContext());

        // The delete is looked up on DCCostAndRevenue, the base class of this revenue.
        Map<String, Object>[] totals = deleteAndReadTotals(DCCostAndRevenue.class, revenue, client);

        assertNull(crud.find(DCRealizationRevenue.class, revenue.getId()));
        assertEquals(0, crud.runJPQLQuery("select r from DCRealizationRevenue r where r.mainLoanSplit.id = ?",
                DCRealizationRevenue.class, revenue.getId()).size());
        // dcIncomeRealization is expected as zero, not as 40 or as a missing value.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) totals[0].get("dcIncomeRealization")));
    }
}
