/*
 * Maps a building held as real estate, adding cadastral type, usage and city part to the common
 * real estate data. Its technical key is built from these values, and BuildingREAI builds an item
 * key in the same form.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class Building extends RealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_BUILDING_TYPE")
    private String cadastreBuildingType;

    @Column(name = "CADASTRE_BUILDING_USAGE")
    private String cadastreBuildingUsage;

    @Column(name = "CADASTRE_CITY_PART")
    private String cadastreCityPart;

    public String getCadastreBuildingType() {
        return cadastreBuildingType;
    }

    public void setCadastreBuildingType(String cadastreBuildingType) {
        this.cadastreBuildingType = cadastreBuildingType;
    }

    public String getCadastreBuildingUsage() {
        return cadastreBuildingUsage;
    }

    public void setCadastreBuildingUsage(String cadastreBuildingUsage) {
        this.cadastreBuildingUsage = cadastreBuildingUsage;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String cadastreCityPart) {
        this.cadastreCityPart = cadastreCityPart;
    }

    /** The building's key: city part, building type and building number. */
    @Override
    public String getTechnicalKey() {
        // BuildingREAI.cadastreKey repeats the "BUILDING" prefix and this argument order, so
        // changing one without the other makes building and item keys differ. Usage does not enter
        // the key.
        return technicalKey("BUILDING", getCadastreCityPart(), getCadastreBuildingType(), getCadastreBuildingNumber());
    }
}
