package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.valuation.ValuationBusinessMethodsTest;

import hu.appello.webdp.ejb.core.CrudManager;

/**
 * A movable asset (MV01) as the UI's new-asset form creates it, its items saved by the item form; once its pledge is
 * activated and the asset is valued, the asset refresh depreciates its items by the seeded group's yearly rate.
 */
public class MovableAssetKindTest {

    @Rule
    public TestRule signIn = ContainerTestSupport.signedIn("JNovak");

    @Test
    public void aValuedMovableAssetsItemsAreDepreciatedByTheYearlyRateOfItsGroupAndGiveItsBaseValue() throws Exception {
        CollateralAsset created = NewAssetForm.create("MV01", "CZK");
        assertEquals(MovableAsset.class, created.getClass());
        assertEquals(0, new BigDecimal("0.40").compareTo(created.getGivenHaircut()));
        assertEquals("2", ((MovableAsset) created).getDepreciationGroup());
        item(created, "100000", 3);
        item(created, "50000", 1);

        valued(created, "150000");

        // group 2 loses 20 % a year: 100000 three years old and 50000 one year old are worth 40000 each
        for (MovableAssetItem item : items(created)) {
            assertEquals(0, new BigDecimal("40000").compareTo(item.getCurrentValuationPrice()));
            assertEquals(0, new BigDecimal("40000").compareTo(item.getValue()));
        }
        CollateralAsset stored = ContainerTestSupport.crud().find(CollateralAsset.class, created.getId());
        assertEquals(0, new BigDecimal("80000").compareTo(stored.getBaseValue()));
        Evaluation actual = ContainerTestSupport.crud().find(Evaluation.class, stored.getActualValuation().getId());
        assertEquals("T8", actual.getEvaluationType());
        assertEquals(0, new BigDecimal("80000").compareTo(actual.getBaseValue()));
    }

    @Test
    public void anAssetWorthMoreThanTheLimitInTheBaseCurrencyIsNotDepreciated() throws Exception {
        // 500000 EUR is 12.5 million CZK, over the MV01 limit of 10 million
        CollateralAsset created = NewAssetForm.create("MV01", "EUR");
        item(created, "300000", 3);
        item(created, "200000", 1);

        valued(created, "500000");

        for (MovableAssetItem item : items(created)) {
            assertNull(item.getCurrentValuationPrice());
        }
        assertEquals(0, new BigDecimal("500000").compareTo(ContainerTestSupport.crud().find(CollateralAsset.class, created.getId()).getBaseValue()));
    }

    /** An item of the asset, bought and made the given years ago, saved by the item form's create transition. */
    private static void item(CollateralAsset asset, String purchasePrice, int age) throws Exception {
        MovableAssetItem item = new MovableAssetItem();
        item.setAsset(asset);
        item.setPurchasePrice(new BigDecimal(purchasePrice));
        Calendar bought = Calendar.getInstance();
        bought.add(Calendar.YEAR, -age);
        bought.add(Calendar.DAY_OF_MONTH, -10);
        item.setValueDate(bought.getTime());
        item.setYearOfManufacture(bought.get(Calendar.YEAR));
        NewAssetForm.created(item, "wdp/DefaultStateMachine");
    }

    /** The asset's pledge activated, then a valuation created by the valuation screen in the host's transaction. */
    private static void valued(CollateralAsset asset, String baseValue) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        for (Collateral pledge : crud.runJPQLQuery("select c from Collateral c where c.collateralAsset.id = ?1", Collateral.class, asset.getId())) {
            pledge.setState("activated");
            crud.save(pledge, ContainerTestSupport.systemContext());
        }
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            ValuationBusinessMethodsTest.create(crud.find(CollateralAsset.class, asset.getId()), asset.getCurrency(), baseValue);
            tx.commit();
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    private static List<MovableAssetItem> items(CollateralAsset asset) throws Exception {
        List<MovableAssetItem> items = ContainerTestSupport.crud().runJPQLQuery("select i from MovableAssetItem i where i.asset.id = ?1",
                MovableAssetItem.class, asset.getId());
        assertEquals(2, items.size());
        return items;
    }
}
