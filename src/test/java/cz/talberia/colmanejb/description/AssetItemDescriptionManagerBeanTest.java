/*
 * Checks the movable-asset description bean on two items filled by one helper, so the only
 * difference is that one is a MeanOfTransport that also has brand, model and plate set. The plain
 * item's expected text names its serial number and year. The vehicle's expected text adds brand
 * and model after the short description, then the maker and the plate.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.movable.MeanOfTransport;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colmanapi.description.AssetItemDescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class AssetItemDescriptionManagerBeanTest {

    /**
     * Sets the fields both items share. The serial number is fixed at SN-77, which appears in the
     * plain item's expected text but not in the vehicle's, where the plate is shown instead.
     */
    private static <I extends MovableAssetItem> I item(I item, String shortDesc, String manufacturer, int year) {
        ContainerTestSupport.with(item, "movableItemShortDesc", shortDesc);
        ContainerTestSupport.with(item, "manufacturer", manufacturer);
        ContainerTestSupport.with(item, "mnfgNo", "SN-77");
        ContainerTestSupport.with(item, "yearOfManufacture", year);
        return item;
    }

    @Test
    public void movableItemsNameTheirSerialNumberAndVehiclesTheirPlateAndMaker() throws Exception {
        AssetItemDescriptionManager bean = ContainerTestSupport.lookup("AssetItemDescriptionManagerBean", AssetItemDescriptionManager.class);
        MovableAssetItem lathe = item(new MovableAssetItem(), "Soustruh", "TOS", 2015);
        MeanOfTransport car = item(new MeanOfTransport(), "Osobní automobil", "Škoda Auto", 2019);
        ContainerTestSupport.with(car, "carBrandAndModel", "Škoda Octavia");
        ContainerTestSupport.with(car, "licencePlateNumber", "1B2 3456");

        bean.calculateDescription(lathe);
        bean.calculateDescription(car);

        assertEquals("Soustruh, výrobní číslo SN-77, rok výroby 2015", lathe.getDescription());
        assertEquals("Osobní automobil Škoda Octavia, výrobce Škoda Auto, SPZ 1B2 3456, rok výroby 2019", car.getDescription());
    }
}
