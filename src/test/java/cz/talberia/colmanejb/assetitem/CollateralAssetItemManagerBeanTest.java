/*
 * Calls the asset item manager bean directly. One test prices unsaved security items from a stored
 * price row and checks the rounding and the error keys returned. The other disconnects the first
 * lot of a functional unit built by FunctionalUnitManagerBeanTest and checks which pledgers stay
 * on the unit.
 */
package cz.talberia.colmanejb.assetitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.valuation.KondorSecurityPrice;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.functionalunit.FunctionalUnitManagerBeanTest;

public class CollateralAssetItemManagerBeanTest {

    /**
     * Builds an unsaved item on an unsaved asset of the given currency; nothing here is stored.
     */
    private static SecurityAssetItem item(String isin, String currency, String count) {
        SecurityAsset asset = new SecurityAsset();
        asset.setCurrency(currency);
        SecurityAssetItem item = new SecurityAssetItem();
        item.setAsset(asset);
        item.setIsin(isin);
        item.setItemNumber(new BigDecimal(count));
        return item;
    }

    @Test
    public void securityItemValueIsTheRoundedStoredPriceTimesItsCountOrAnErrorKey() throws Exception {
        CollateralAssetItemManager bean = ContainerTestSupport.lookup("CollateralAssetItemManagerBean", CollateralAssetItemManager.class);
        KondorSecurityPrice price = new KondorSecurityPrice();
        ContainerTestSupport.with(price, "isin", "CZ0001234567");
        price.setCurrency("CZK");
        price.setPrice(new BigDecimal("12.3456789"));
        ContainerTestSupport.crud().save(price, ContainerTestSupport.systemContext());

        SecurityAssetItem item = item("CZ0001234567", "CZK", "3");
        // A null return means no error key; the item's price and value are then filled in place.
        assertNull(bean.calculateSecurityAssetItemValues(item));
        // assertEquals on BigDecimal also compares scale: price 12.3456789 is held at six places
        // as 12.345679, and 12.345679 × 3 = 37.037037 at two places is 37.04.
        assertEquals(new BigDecimal("12.345679"), item.getPrice());
        assertEquals(new BigDecimal("37.04"), item.getValue());

        // These inputs must return these keys: an ISIN with no price row, an EUR asset with a
        // count of 0, and a CZK asset with a fractional count of 0.5.
        assertEquals("cscollateral/EMSG53", bean.calculateSecurityAssetItemValues(item("CZ0000000000", "CZK", "3")));
        assertEquals("cscollateral/EMSG52", bean.calculateSecurityAssetItemValues(item("CZ0001234567", "EUR", "0")));
        assertEquals("cscollateral/EMSG51", bean.calculateSecurityAssetItemValues(item("CZ0001234567", "CZK", "0.5")));
    }

    /** The first lot of the unit is disconnected: its pledgers, the original roles of the collateral's providers, leave the unit and the providers lose the link. */
    @Test
    public void disconnectingAnItemUnlinksTheProvidersWhoseOriginalRoleIsOneOfItsPledgers() throws Exception {
        // The system context stays on the thread for the whole test and is cleared in finally.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        try {
            // The helper's list holds at least six pledgers, as indices up to 5 are read; the
            // first one's item is the lot disconnected.
            List<RealEstatePledger> pledgers = FunctionalUnitManagerBeanTest.unitWithPledgersThatAreProviders("T38-FU-DISCONNECT", "V-7300/2024-702");
            Long unitId = pledgers.get(0).getFunctionalUnit().getId();

            ContainerTestSupport.lookup("CollateralAssetItemManagerBean", CollateralAssetItemManager.class)
                    .disconnectRealEstateItem(ContainerTestSupport.crud().find(RealEstateAssetItem.class, pledgers.get(0).getRealEstateAssetItem().getId()));

            // After the disconnect no provider keeps an original role on the unit.
            assertEquals(Collections.emptyList(), FunctionalUnitManagerBeanTest.originalRolesOfProviders(unitId));
            // Only pledgers 2 to 5 are still on the unit, in id order.
            assertEquals(Arrays.asList(pledgers.get(2).getId(), pledgers.get(3).getId(), pledgers.get(4).getId(), pledgers.get(5).getId()),
                    ContainerTestSupport.crud().runJPQLQuery("select p.id from RealEstatePledger p where p.functionalUnit.id = ?1 order by p.id", unitId));
        } finally {
            MethodExecutionContextTreadLocal.set(null);
        }
    }
}
