/*
 * Covers three operations of the CollateralAssetBatchManagerBean: refreshAssetWithSave taking
 * value and date from an active valuation, isValueEditable deciding whether an asset's value may
 * be changed, and doUpdatePubliclyTradedSecurities pricing security items from a stored price.
 * Assets and evaluations are saved through the helpers first. The refresh runs inside a
 * transaction the test opens and commits. The tests that set the thread-local context clear it
 * again in finally.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.KondorSecurityPrice;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralAssetBatchManagerBeanTest {

    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A CZK asset with a base value of 1 and freshly saved empty settings. The 1 lets the refresh
     * test see the value change.
     */
    private static CollateralAsset asset() throws Exception {
        CollateralAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setBaseValue(new BigDecimal("1"));
        asset.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        return ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
    }

    /**
     * Every evaluation is Active and worth 1000 CZK, so calls differ only in type and finish date.
     */
    private static void evaluation(CollateralAsset asset, String type, String finished) throws Exception {
        Evaluation evaluation = new Evaluation();
        evaluation.setEvaluationType(type);
        evaluation.setState("Active");
        evaluation.setEvaluationFinishedDate(DAY.parse(finished));
        evaluation.setBaseValue(new BigDecimal("1000"));
        evaluation.setEvaluationCurrency("CZK");
        evaluation.setCollateralAsset(asset);
        ContainerTestSupport.crud().save(evaluation, ContainerTestSupport.systemContext());
    }

    @Test
    public void refreshedAssetTakesItsValueAndDateFromTheNewActualValuation() throws Exception {
        CollateralAssetBatchManager bean = ContainerTestSupport.lookup("CollateralAssetBatchManagerBean", CollateralAssetBatchManager.class);
        CollateralAsset asset = asset();
        evaluation(asset, "R1", "2024-05-01");
        // as the asset's business methods do before they refresh it
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());

        // inside the caller's transaction, as the business methods hand it a managed asset
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            bean.refreshAssetWithSave(ContainerTestSupport.crud().find(CollateralAsset.class, asset.getId()));
            // Committing makes the bean's changes visible to the find after the block.
            tx.commit();
        } finally {
            MethodExecutionContextTreadLocal.set(null);
            // After a commit no transaction is active, so this rollback runs only when the commit
            // was not reached.
            if (tx.getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        CollateralAsset stored = ContainerTestSupport.crud().find(CollateralAsset.class, asset.getId());
        // The R1 valuation's date and value land on the asset. With CZK as the base currency, the
        // base-currency value is the same 1000.
        assertEquals("2024-05-01", DAY.format(stored.getDateOfLastEvaluation()));
        assertEquals(0, new BigDecimal("1000").compareTo(stored.getBaseValue()));
        assertEquals(0, new BigDecimal("1000").compareTo(stored.getBaseValueBCCY()));
    }

    @Test
    public void valueIsReadOnlyUnderAnActivatedCollateralOrABlockingActiveValuation() throws Exception {
        CollateralAssetBatchManager bean = ContainerTestSupport.lookup("CollateralAssetBatchManagerBean", CollateralAssetBatchManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset withH = asset();
        evaluation(withH, "H", "2024-05-01");
        CollateralAsset withR1 = asset();
        evaluation(withR1, "R1", "2024-05-01");
        CollateralAsset activated = asset();
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        ContainerTestSupport.with(collateral, "collateralAsset", activated);
        crud.save(collateral, ContainerTestSupport.systemContext());

        // For the H-valued asset the second argument decides: true gives editable, false gives
        // read-only.
        assertEquals(true, bean.isValueEditable(crud.find(CollateralAsset.class, withH.getId()), true));
        assertEquals(false, bean.isValueEditable(crud.find(CollateralAsset.class, withH.getId()), false));
        // The R1 valuation gives the opposite answers for the same two arguments.
        assertEquals(false, bean.isValueEditable(crud.find(CollateralAsset.class, withR1.getId()), true));
        assertEquals(true, bean.isValueEditable(crud.find(CollateralAsset.class, withR1.getId()), false));
        // An activated collateral makes the value read-only.
        assertEquals(false, bean.isValueEditable(crud.find(CollateralAsset.class, activated.getId()), false));
    }

    /** The latest Kondor price values the publicly traded item; an item created without the flag (the new-item form's default) is skipped. */
    @Test
    public void kondorUpdateValuesTheTradedItemAndSkipsAnItemCreatedWithoutTheFlag() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        KondorSecurityPrice price = new KondorSecurityPrice();
        ContainerTestSupport.with(price, "isin", "CZ0009876543");
        price.setCurrency("CZK");
        price.setPrice(new BigDecimal("250"));
        // One stored CZK price of 250 for the ISIN the first item will carry.
        crud.save(price, ContainerTestSupport.systemContext());
        SecurityAsset asset = new SecurityAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        for (String isin : new String[] {"CZ0009876543", null}) {
            // Each item starts from setDefaultValues, so the second item keeps whatever traded
            // flag the defaults give.
            SecurityAssetItem item = ContainerTestSupport.lookup("DefaultValueManagerBean", DefaultValueManager.class).setDefaultValues(new SecurityAssetItem());
            if (isin != null) {
                item.setSecurityPubliclyTraded(true);
                item.setIsin(isin);
            }
            // Four units each. Only the priced item counts, so the expected value is 4 × 250 =
            // 1000.
            item.setItemNumber(new BigDecimal("4"));
            item.setAsset(asset);
            crud.save(item, ContainerTestSupport.systemContext());
        }

        try {
            SecurityAsset updated = ContainerTestSupport.lookup("CollateralAssetBatchManagerBean", CollateralAssetBatchManager.class)
                    .doUpdatePubliclyTradedSecurities(asset.getId());
            assertEquals(0, new BigDecimal("1000").compareTo(updated.getBaseValue()));
        } finally {
            MethodExecutionContextTreadLocal.set(null);
        }
    }
}
