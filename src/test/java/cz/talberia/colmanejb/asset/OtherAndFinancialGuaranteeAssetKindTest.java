/*
 * Creates an other asset and a financial guarantee through the new-asset form, gives the other
 * asset two items, puts both into one fresh allocation cluster with base values, then runs the
 * cluster batch's load and asset-refresh steps in one JTA transaction and reads the stored results
 * back. The checks cover haircut, realizable value, base-currency values, description and
 * insurance flag of each subtype. The step is then rerun after a base value change to show the
 * refreshed values stay. Helpers save as the system context, while the rule signs the test in as a
 * named user.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colmanapi.batch.AllocationClusterBatchManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** An other asset (OT01) and a financial guarantee (FG01) of the seeded settings, refreshed by the cluster batch's asset step. */
public class OtherAndFinancialGuaranteeAssetKindTest {

    @Rule
    public final TestRule signedIn = ContainerTestSupport.signedIn("JNovak");

    /**
     * Adds one item with a short description and a value to the asset and hands it to
     * NewAssetForm.created with the default state machine's name; the two items in the test sum to
     * the other asset's base value, 300000 + 200000 = 500000.
     */
    private static void item(CollateralAsset asset, String shortDesc, String value) throws Exception {
        OtherAssetItem item = new OtherAssetItem();
        item.setOtherItemShortDesc(shortDesc);
        item.setValue(new BigDecimal(value));
        item.setAsset(asset);
        NewAssetForm.created(item, "wdp/DefaultStateMachine");
    }

    /**
     * Reloads the asset by id so the change is made on the stored row rather than the caller's
     * copy, then sets base value and cluster and saves. The caller's variable keeps its stale
     * state, which is why the test later finds the assets by id again.
     */
    private static CollateralAsset inCluster(CollateralAsset asset, AllocationCluster cluster, String baseValue) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        asset = crud.find(CollateralAsset.class, asset.getId());
        asset.setBaseValue(new BigDecimal(baseValue));
        asset.setAllocationCluster(cluster);
        return crud.save(asset, ContainerTestSupport.systemContext());
    }

    /** The batch's steps of one cluster, in one transaction, as the system user. */
    private static void refreshAssetsOf(AllocationCluster cluster) throws Exception {
        // Puts the system context on the thread so the batch runs as the system user; it is left
        // there afterwards.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        AllocationClusterBatchManager batch = ContainerTestSupport.lookup("AllocationClusterBatchManagerBean", AllocationClusterBatchManager.class);
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        // Both steps share this one transaction: the cluster loaded by doLoadCluster goes straight
        // to doRefreshAssets.
        tx.begin();
        try {
            batch.doRefreshAssets(batch.doLoadCluster(cluster.getId()));
            tx.commit();
        } finally {
            // After a successful commit the status is STATUS_NO_TRANSACTION and nothing is rolled
            // back; if loading, refreshing or committing throws, the still-open transaction is
            // rolled back before the exception leaves, so no later test inherits it.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    @Test
    public void theClusterBatchRefreshesAnOtherAssetAndAFinancialGuarantee() throws Exception {
        CollateralAsset other = NewAssetForm.create("OT01", "CZK");
        CollateralAsset guarantee = NewAssetForm.create("FG01", "EUR");
        assertTrue(other instanceof OtherAsset);
        assertTrue(guarantee instanceof FinancialGuaranteeAsset);
        // The given haircuts come from the seeded OT01 and FG01 settings; compareTo ignores scale,
        // so a stored 0.6 also passes.
        assertEquals(0, new BigDecimal("0.60").compareTo(other.getGivenHaircut()));
        assertEquals(0, new BigDecimal("0.20").compareTo(guarantee.getGivenHaircut()));
        item(other, "Painting", "300000");
        item(other, "Sculpture", "200000");
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        inCluster(other, cluster, "500000");
        inCluster(guarantee, cluster, "40000");

        refreshAssetsOf(cluster);

        OtherAsset refreshedOther = crud.find(OtherAsset.class, other.getId());
        FinancialGuaranteeAsset refreshedGuarantee = crud.find(FinancialGuaranteeAsset.class, guarantee.getId());
        // realizable value = base value x actual haircut, which the given haircut of the subtype settings bounds
        assertEquals(0, new BigDecimal("0.60").compareTo(refreshedOther.getActualHaircut()));
        assertEquals(0, new BigDecimal("300000").compareTo(refreshedOther.getRealizableValue()));
        assertEquals(0, new BigDecimal("500000").compareTo(refreshedOther.getBaseValueBCCY()));
        assertEquals(0, new BigDecimal("0.20").compareTo(refreshedGuarantee.getActualHaircut()));
        assertEquals(0, new BigDecimal("8000").compareTo(refreshedGuarantee.getRealizableValue()));
        // EUR at the seeded 25 CZK
        assertEquals(0, new BigDecimal("1000000").compareTo(refreshedGuarantee.getBaseValueBCCY()));
        // The realizable value is converted at the same rate as the base value at the line above:
        // 8000 EUR × 25 = 200000 CZK, as 40000 × 25 = 1000000.
        assertEquals(0, new BigDecimal("200000").compareTo(refreshedGuarantee.getRealizableValueBCCY()));
        // The description is the subtype's label, " - Id:" and the asset's business id.
        assertEquals("Jiný majetek - Id:" + other.getAssetId(), refreshedOther.getDescription());
        assertEquals("Finanční záruka - Id:" + guarantee.getAssetId(), refreshedGuarantee.getDescription());
        // Both subtypes come out of the refresh with valid insurance set to true.
        assertEquals(true, refreshedOther.getValidInsurance());
        assertEquals(true, refreshedGuarantee.getValidInsurance());

        // a rerun of the step on a cluster it has refreshed leaves its assets as they are
        inCluster(other, crud.find(AllocationCluster.class, cluster.getId()), "600000");
        refreshAssetsOf(cluster);
        assertEquals(0, new BigDecimal("300000").compareTo(crud.find(OtherAsset.class, other.getId()).getRealizableValue()));
    }
}
