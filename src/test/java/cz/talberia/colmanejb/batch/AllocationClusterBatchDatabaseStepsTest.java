/*
 * Covers two database steps of the cluster batch bean. The first test refreshes clusters and
 * unsecured loans for one secured and one unsecured loan, runs the allocation for the unsecured
 * loan's cluster, and checks the stored result, the cluster's flags and its single allocation run.
 * The second test links one batch to two results of a loan and checks that the cleanup keeps only
 * the link to the loan's actual result.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.batch.AllocationClusterBatchManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

/** The cluster batch's database steps: the unsecured loans' results and the cleanup of a batch's run references. */
public class AllocationClusterBatchDatabaseStepsTest {

    /**
     * Both are looked up once per test instance in the constructor, so every test method shares
     * the same CRUD manager and bean proxy.
     */
    private final CrudManager crud;
    private final AllocationClusterBatchManager bean;

    public AllocationClusterBatchDatabaseStepsTest() throws Exception {
        crud = ContainerTestSupport.crud();
        bean = ContainerTestSupport.lookup("AllocationClusterBatchManagerBean", AllocationClusterBatchManager.class);
    }

    /**
     * startJob puts the execution log id into the MDC on this thread, so it is removed after each
     * test to keep later tests from logging under this job.
     */
    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    private <E extends AuditedEntity<?>> E save(E entity) throws Exception {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    /**
     * Only the risk value varies. The current limit is fixed at 500, which is why the unsecured
     * loan's expected principle value is 500.
     */
    private BasicLoan loan(String riskValue) throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setRiskValueBCCY(new BigDecimal(riskValue));
        loan.setCurrentLimitBCCY(new BigDecimal("500"));
        return save(loan);
    }

    private AllocationCluster clusterOf(BasicLoan loan) {
        // The cluster is read by query rather than from the loan object, because the refresh step
        // assigns it in the database.
        List<AllocationCluster> clusters = crud.runJPQLQuery("SELECT l.allocationCluster FROM BasicLoan l WHERE l.id = ?", loan.getId());
        return clusters.get(0);
    }

    @Test
    public void anUnsecuredLoanGetsTheResultOfNothingCoveredAndItsClusterSkipsTheAllocation() throws Exception {
        // The job's execution log must be open before the steps run, because they log under the id
        // this call places in the MDC.
        BatchFeedSupport.startJob("T22_CLUSTERS");
        BasicLoan unsecured = loan("700");
        BasicLoan secured = loan("300");
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(save(new CollateralAsset()));
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(secured);
        link.setCollateral(save(collateral));
        save(link);

        // The order matters: clusters are built first, then unsecured loans are marked, and only
        // then is the unsecured loan's cluster loaded and allocated.
        assertEquals(BatchJobExitCode.SUCCESS, bean.doRefreshClusters());
        assertEquals(BatchJobExitCode.SUCCESS, bean.doRefreshUnsecuredLoans());
        AllocationCluster cluster = bean.doRunAllocation(bean.doLoadCluster(clusterOf(unsecured).getId()), null);

        LoanAllocationResult result = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class)
                .getLatestAllocationResult(unsecured, null, LoanAllocationResult.class);
        // With no collateral, nothing is covered. The whole risk value of 700 is uncovered, and
        // the principle value equals the current limit of 500.
        assertEquals(0, BigDecimal.ZERO.compareTo(result.getCoveredRiskValueBCCY()));
        assertEquals(0, new BigDecimal("700").compareTo(result.getUncoveredRiskValueBCCY()));
        assertEquals(0, new BigDecimal("500").compareTo(result.getPrincipleValueBCCY()));
        assertTrue(result.getWithoutDirectCollateral());
        assertFalse(result.getIsSecuredFromMPL());
        // The new result must also be set as the loan's actual result, not only stored.
        assertEquals(result.getId(), crud.find(BasicLoan.class, unsecured.getId()).getActualResult().getId());
        // The flag string starts with a comma, so the exact expected value is the separator
        // followed by the flag name.
        assertEquals(",RUN_ALLOCATION", crud.find(AllocationCluster.class, cluster.getId()).getProcessingFlags());
        assertEquals(1L, crud.runJPQLQuery("SELECT COUNT(r) FROM AllocationRun r WHERE r.allocationCluster.id = ?", cluster.getId()).get(0));
        // The secured loan and its cluster are left alone by the unsecured-loan step: no result
        // and no processing flags.
        assertNull(crud.find(BasicLoan.class, secured.getId()).getActualResult());
        assertNull(crud.find(AllocationCluster.class, clusterOf(secured).getId()).getProcessingFlags());
    }

    @Test
    public void theBatchKeepsTheReferenceOfTheLoansActualAllocationOnly() throws Exception {
        AllocationRunBatch batch = save(new AllocationRunBatch());
        BasicLoan loan = loan("100");
        // Both results are saved, but only the second becomes the loan's actual result.
        LoanAllocationResult replaced = save(new LoanAllocationResult());
        LoanAllocationResult actual = save(new LoanAllocationResult());
        loan.setActualResult(actual);
        save(loan);
        LoanAssetAllocationResult[] links = new LoanAssetAllocationResult[2];
        for (int i = 0; i < 2; i++) {
            links[i] = new LoanAssetAllocationResult();
            links[i].setLoanProduct(loan);
            // Link 0 points at the replaced result and link 1 at the actual one; both belong to
            // the same batch.
            links[i].setAllocationLoan(i == 0 ? replaced : actual);
            links[i].setAllocationRunBatch(batch);
            links[i] = save(links[i]);
        }

        bean.cleanupAllocRunRefs(batch.getId());
        // Calling the cleanup with a null batch id must complete without throwing.
        bean.cleanupAllocRunRefs(null);

        // Exactly one link of the batch may survive, and it must be the one to the actual result.
        assertEquals(Collections.singletonList(links[1].getId()),
                crud.runJPQLQuery("SELECT r.id FROM LoanAssetAllocationResult r WHERE r.allocationRunBatch.id = ?", batch.getId()));
    }
}
