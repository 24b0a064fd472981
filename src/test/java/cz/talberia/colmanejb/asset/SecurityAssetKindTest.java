/*
 * Creates a security asset through the new-asset form with the seeded SE01 settings, saves
 * treasury prices for ISINs, adds publicly traded items through the create transition and runs
 * doUpdatePubliclyTradedSecurities on the asset. The first test checks the base value on the
 * returned asset, the stored asset and its actual valuation, plus one item's stored value. The
 * second gives one item no price and expects the update to fail with a validation message and
 * leave the base value unset.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.valuation.KondorSecurityPrice;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.exception.CSMultipleValidationException;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** A security asset of the seeded SE01 settings, its traded items valued from the treasury feed's prices. */
public class SecurityAssetKindTest {

    @Rule
    public final TestRule signedIn = ContainerTestSupport.signedIn("JNovak");

    /**
     * Saves one price row; the isin goes in through ContainerTestSupport.with, currency and price
     * through setters.
     */
    private static void price(String isin, String currency, String price) throws Exception {
        KondorSecurityPrice row = ContainerTestSupport.with(new KondorSecurityPrice(), "isin", isin);
        row.setCurrency(currency);
        row.setPrice(new BigDecimal(price));
        ContainerTestSupport.crud().save(row, ContainerTestSupport.systemContext());
    }

    /** A traded item of the asset saved as the UI's new-item form does, through the create transition. */
    private static void tradedItem(CollateralAsset asset, String isin, String count) throws Exception {
        // Starts from an item filled with the bean's default values, then marks it publicly
        // traded, gives its ISIN and count and saves it through the default state machine.
        SecurityAssetItem item = ContainerTestSupport.lookup("DefaultValueManagerBean", DefaultValueManager.class).setDefaultValues(new SecurityAssetItem());
        item.setSecurityPubliclyTraded(true);
        item.setIsin(isin);
        item.setItemNumber(new BigDecimal(count));
        item.setAsset(asset);
        NewAssetForm.created(item, "wdp/DefaultStateMachine");
    }

    /**
     * Returns the asset as doUpdatePubliclyTradedSecurities gives it back; the system context
     * stays on the thread.
     */
    private static SecurityAsset update(CollateralAsset asset) throws Exception {
        // as the treasury price load runs it, for each security asset
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("CollateralAssetBatchManagerBean", CollateralAssetBatchManager.class)
                .doUpdatePubliclyTradedSecurities(asset.getId());
    }

    @Test
    public void newSecurityAssetTakesItsValueFromThePricesOfItsTradedItems() throws Exception {
        CollateralAsset asset = NewAssetForm.create("SE01", "CZK");
        assertTrue(asset instanceof SecurityAsset);
        // 0.30 is the given haircut of the seeded SE01 settings.
        assertEquals(0, new BigDecimal("0.30").compareTo(asset.getGivenHaircut()));
        price("CZ0008019106", "CZK", "250");
        price("AT0000652011", "EUR", "40");
        tradedItem(asset, "CZ0008019106", "4");
        tradedItem(asset, "AT0000652011", "3");

        SecurityAsset updated = update(asset);

        // 4 x 250 CZK + 3 x 40 EUR at 25 CZK/EUR
        assertEquals(0, new BigDecimal("4000").compareTo(updated.getBaseValue()));
        CrudManager crud = ContainerTestSupport.crud();
        // The total must be stored, not only returned: 4 × 250 = 1000 CZK plus 3 × 40 = 120 EUR ×
        // 25 = 3000 CZK gives 4000.
        assertEquals(0, new BigDecimal("4000").compareTo(crud.find(SecurityAsset.class, asset.getId()).getBaseValue()));
        // The actual valuation's base value carries the same 4000.
        assertEquals(0, new BigDecimal("4000").compareTo((BigDecimal) crud.runJPQLQuery(
                "select a.actualValuation.baseValue from CollateralAsset a where a.id = ?1", asset.getId()).get(0)));
        // The EUR item's value is held in the asset's currency: 3 × 40 × 25 = 3000, not 120.
        assertEquals(0, new BigDecimal("3000").compareTo((BigDecimal) crud.runJPQLQuery(
                "select i.value from SecurityAssetItem i where i.isin = ?1", "AT0000652011").get(0)));
    }

    @Test
    public void anItemWithoutAPriceStopsTheUpdateWithItsWarning() throws Exception {
        CollateralAsset asset = NewAssetForm.create("SE01", "CZK");
        price("CZ0005112300", "CZK", "100");
        tradedItem(asset, "CZ0005112300", "2");
        // No price row is saved for this ISIN, while the first item's ISIN has one.
        tradedItem(asset, "CZ0000000NOP", "5");

        try {
            update(asset);
            // An AssertionError is not an Exception, so the catch below cannot swallow it.
            throw new AssertionError("an ISIN without a price passed");
        } catch (Exception e) {
            // The failure may arrive wrapped; its cause chain must hold a
            // CSMultipleValidationException whose first message has code EMSG53.
            assertEquals("EMSG53", ContainerTestSupport.causeOf(e, CSMultipleValidationException.class)
                    .getValidationMessages().get(0).getErrorCode());
        }
        // The priced item's 2 × 100 is not written either: the base value is still null.
        assertEquals(null, ContainerTestSupport.crud().find(SecurityAsset.class, asset.getId()).getBaseValue());
    }
}
