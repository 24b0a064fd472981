/*
 * Maps a building as a real estate asset item with its own copy of the cadastral type, usage and
 * city part. copyDataFromRealEstate fills those copies from a Building, and cadastreKey builds the
 * item key from them in the form Building uses.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class BuildingREAI extends RealEstateAssetItem {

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

    @Override
    public void copyDataFromRealEstate(RealEstate realEstate) {
        // The superclass copy runs first, so the common data is in place before the
        // building-specific fields are set.
        super.copyDataFromRealEstate(realEstate);
        // For a source that is not a Building, the three fields keep their previous values.
        if (realEstate instanceof Building) {
            Building source = (Building) realEstate;
            setCadastreBuildingType(source.getCadastreBuildingType());
            setCadastreBuildingUsage(source.getCadastreBuildingUsage());
            setCadastreCityPart(source.getCadastreCityPart());
        }
    }

    @Override
    protected String cadastreKey() {
        // This uses the same prefix and argument order as Building.getTechnicalKey. An item whose
        // city part, type and building number equal a building's therefore passes the same parts
        // as that building.
        return RealEstate.technicalKey("BUILDING", getCadastreCityPart(), getCadastreBuildingType(), getCadastreBuildingNumber());
    }
}
