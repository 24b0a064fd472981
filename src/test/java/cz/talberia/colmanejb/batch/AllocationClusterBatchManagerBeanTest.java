/*
 * Exercises the cluster batch bean against the container's database. The first test checks that a
 * loan, its collateral and the collateral's asset share one cluster after a refresh, while an
 * unlinked loan is placed elsewhere. The second test saves two functional units of one cluster
 * with pending bulk valuation uploads and runs the asset refresh for that cluster inside an
 * explicit transaction. It then checks the units' actual valuations, the copied haircut and that
 * both uploads are marked processed.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.valuation.BulkEvaluationREAIUpload;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.batch.AllocationClusterBatchManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class AllocationClusterBatchManagerBeanTest {

    @Rule
    public final TestRule system = ContainerTestSupport.actingAsSystem();

    private static <E extends AuditedEntity<?>> E save(E entity) throws Exception {
        return ContainerTestSupport.crud().save(entity, ContainerTestSupport.systemContext());
    }

    private static BasicLoan activeLoan() throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        return save(loan);
    }

    /**
     * The entity name is concatenated into the query and the id is bound as a parameter. An empty
     * result is mapped to null instead of failing on get(0).
     */
    private static Long clusterOf(String entity, Long id) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        List<Long> ids = crud.runJPQLQuery("SELECT e.allocationCluster.id FROM " + entity + " e WHERE e.id = ?", id);
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Test
    public void aLoanItsCollateralAndTheAssetShareAClusterApartFromAnUnsecuredLoan() throws Exception {
        AllocationClusterBatchManager bean = ContainerTestSupport.lookup("AllocationClusterBatchManagerBean", AllocationClusterBatchManager.class);
        BasicLoan secured = activeLoan();
        BasicLoan unsecured = activeLoan();
        CollateralAsset asset = save(new CollateralAsset());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(asset);
        collateral = save(collateral);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(secured);
        link.setCollateral(collateral);
        save(link);

        // The collateral is activated and linked to the secured loan before the refresh, which is
        // what joins the loan, the collateral and the asset into one cluster.
        assertEquals(BatchJobExitCode.SUCCESS, bean.doRefreshClusters());

        Long cluster = clusterOf("BasicLoan", secured.getId());
        assertNotNull(cluster);
        assertEquals(cluster, clusterOf("Collateral", collateral.getId()));
        assertEquals(cluster, clusterOf("CollateralAsset", asset.getId()));
        assertNotEquals(cluster, clusterOf("BasicLoan", unsecured.getId()));
    }

    /**
     * The first RE01 subtype settings row with a maximum haircut, ordered by id, is used so that
     * every run picks the same row. The unit is attached to the given cluster directly, not
     * through a refresh.
     */
    private static FunctionalUnit unit(AllocationCluster cluster, String assetId) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit.setBaseValue(new BigDecimal("2000000"));
        unit.setCurrency("CZK");
        unit.setCollateralTypeSettings((CollateralSubtypeSettings) ContainerTestSupport.crud().runJPQLQuery(
                "from CollateralSubtypeSettings s where s.collateralCode = ?1 and s.maxHaircut is not null order by s.id", "RE01").get(0));
        unit.setAllocationCluster(cluster);
        return save(unit);
    }

    /**
     * An upload refers to its unit by the unit's stored id and starts in PROCESSING. A null
     * haircut string leaves the given haircut null.
     */
    private static void upload(FunctionalUnit unit, String baseValue, String haircut) throws Exception {
        BulkEvaluationREAIUpload upload = new BulkEvaluationREAIUpload();
        upload.setCollateralAssetId(unit.getId());
        upload.setBaseValue(new BigDecimal(baseValue));
        upload.setCurrency("CZK");
        upload.setGivenHaircut(haircut == null ? null : new BigDecimal(haircut));
        upload.setState("PROCESSING");
        ContainerTestSupport.crud().saveBatch(Arrays.asList(upload), ContainerTestSupport.systemContext());
    }

    /** Two units of a cluster with saved bulk uploads (T7 for both, H for the first) refreshed as the cluster batch's steps run, in one transaction. */
    @Test
    public void theAssetRefreshOfAClusterStoresItsBulkValuationsAsTheUnitsActualOnes() throws Exception {
        // The transaction manager is taken from the embedded OpenEJB instance so that loading and
        // refreshing the cluster run in one transaction.
        AllocationClusterBatchManager bean = ContainerTestSupport.lookup("AllocationClusterBatchManagerBean", AllocationClusterBatchManager.class);
        AllocationCluster cluster = save(new AllocationCluster());
        FunctionalUnit first = unit(cluster, "BULK-CL-1");
        FunctionalUnit second = unit(cluster, "BULK-CL-2");
        upload(first, "2400000", "0.15");
        upload(second, "3100000", null);
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

        // After a successful commit the status is no transaction, so the finally block rolls back
        // only when loading, refreshing or committing failed.
        tx.begin();
        try {
            bean.doRefreshAssets(bean.doLoadCluster(cluster.getId()));
            tx.commit();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        CrudManager crud = ContainerTestSupport.crud();
        // The actual valuation is read through a query rather than from the unit objects, which
        // were saved before the refresh.
        String actual = "select a.actualValuation from CollateralAsset a where a.id = ?1";
        for (Object[] expected : new Object[][] {{first, "2400000"}, {second, "3100000"}}) {
            Evaluation valuation = (Evaluation) crud.runJPQLQuery(actual, ((FunctionalUnit) expected[0]).getId()).get(0);
            // Both uploads must produce a T7 valuation carrying the uploaded base value, whether
            // or not a haircut was given.
            assertEquals("T7", valuation.getEvaluationType());
            assertEquals(0, new BigDecimal((String) expected[1]).compareTo(valuation.getBaseValue()));
        }
        // Only the first upload carries a haircut, and its 0.15 is expected on the unit itself.
        assertEquals(0, new BigDecimal("0.15").compareTo(crud.find(FunctionalUnit.class, first.getId()).getGivenHaircut()));
        // The query has no ORDER BY, but both expected states are the same, so the order of the
        // returned rows does not matter.
        assertEquals(Arrays.asList("PROCESSED", "PROCESSED"), crud.runJPQLQuery(
                "select u.state from BulkEvaluationREAIUpload u where u.collateralAssetId in (?1, ?2)", first.getId(), second.getId()));
    }
}
