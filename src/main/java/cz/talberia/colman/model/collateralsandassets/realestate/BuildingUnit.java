/*
 * Maps a building unit held as real estate, with its cadastral number, type, usage and
 * co-ownership share. Its technical key nests the key of a related Building when one is found.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class BuildingUnit extends RealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_BUILDING_UNIT_NUMBER")
    private String cadastreBuildingUnitNumber;

    @Column(name = "CADASTRE_BUILDING_UNIT_TYPE")
    private String cadastreBuildingUnitType;

    @Column(name = "CADASTRE_BUILDING_UNIT_USAGE")
    private String cadastreBuildingUnitUsage;

    @Column(name = "COOWNERSHIP_SHARE")
    private String coownershipShare;

    public String getCadastreBuildingUnitNumber() {
        return cadastreBuildingUnitNumber;
    }

    public void setCadastreBuildingUnitNumber(String cadastreBuildingUnitNumber) {
        this.cadastreBuildingUnitNumber = cadastreBuildingUnitNumber;
    }

    public String getCadastreBuildingUnitType() {
        return cadastreBuildingUnitType;
    }

    public void setCadastreBuildingUnitType(String cadastreBuildingUnitType) {
        this.cadastreBuildingUnitType = cadastreBuildingUnitType;
    }

    public String getCadastreBuildingUnitUsage() {
        return cadastreBuildingUnitUsage;
    }

    public void setCadastreBuildingUnitUsage(String cadastreBuildingUnitUsage) {
        this.cadastreBuildingUnitUsage = cadastreBuildingUnitUsage;
    }

    public String getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(String coownershipShare) {
        this.coownershipShare = coownershipShare;
    }

    /** The unit's key: the key of the building it is in (else its building number), then the unit type and number. */
    @Override
    public String getTechnicalKey() {
        // getRelatedKey is inherited. A null result is the case where the key falls back to the
        // unit's own building number.
        String building = getRelatedKey(Building.class);
        // With no related building and building number "12", the parts passed are "UNIT", "12",
        // the unit type and the unit number. Usage and co-ownership share do not enter the key.
        return technicalKey("UNIT", building == null ? getCadastreBuildingNumber() : building, getCadastreBuildingUnitType(),
                getCadastreBuildingUnitNumber());
    }
}
