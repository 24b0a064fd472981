/*
 * Checks the real-estate description bean on cadastre lots and on a building unit, all built in
 * memory and never saved.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colmanapi.description.RealEstateDescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RealEstateDescriptionManagerBeanTest {

    /**
     * Every lot gets main number 120 and additional number 5, shown as 120/5; only evidence type,
     * numbering type and area vary.
     */
    private static Lot lot(String evidenceType, String numberingType, String area) {
        Lot lot = new Lot();
        lot.setCadastreLotEvidenceType(evidenceType);
        lot.setCadastreLotNumberingType(numberingType);
        lot.setCadastreLotNumberMain("120");
        lot.setCadastreLotNumberAdditional("5");
        lot.setCadastreLotArea(area);
        return lot;
    }

    @Test
    public void lotsAreNamedByTheirCadastreNumberingAndArea() throws Exception {
        RealEstateDescriptionManager bean = ContainerTestSupport.lookup("RealEstateDescriptionManagerBean", RealEstateDescriptionManager.class);
        // Numbering type BUILDLOT puts St. into the prefix, and area 350 appends the measure part
        // ending in m2.
        Lot buildingLot = lot("PKN", "BUILDLOT", "350");
        // Without a numbering type or area, the plain prefix is used and nothing follows the
        // number.
        Lot landLot = lot("PKN", null, null);

        bean.calculateDescription(buildingLot);
        bean.calculateDescription(landLot);

        assertEquals("Parcela St. č. 120/5, výměra 350 m2", buildingLot.getDescription());
        assertEquals("Parcela č. 120/5", landLot.getDescription());
    }

    @Test
    public void buildingUnitIsNamedByItsUsageBuildingAndUnitNumber() throws Exception {
        RealEstateDescriptionManager bean = ContainerTestSupport.lookup("RealEstateDescriptionManagerBean", RealEstateDescriptionManager.class);
        BuildingUnit unit = new BuildingUnit();
        unit.setCadastreBuildingUnitUsage("BYT");
        unit.setCadastreBuildingNumber("1520");
        ContainerTestSupport.with(unit, "cadastreBuildingUnitNumber", "12");

        // Usage BYT, building number 1520 and unit number 12 give BYT č. 1520/12: the usage, then
        // the building number and the unit number after a slash.
        bean.calculateDescription(unit);

        assertEquals("BYT č. 1520/12", unit.getDescription());
    }
}
