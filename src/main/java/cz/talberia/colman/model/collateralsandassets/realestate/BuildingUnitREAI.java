/*
 * Maps a building unit as a real estate asset item, with its own copy of the unit number, type and
 * usage and a lazy link to the Building it sits in. copyDataFromRealEstate fills the copies from a
 * BuildingUnit, and cadastreKey builds a key in the form BuildingUnit.getTechnicalKey uses.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class BuildingUnitREAI extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * A lazy link without cascade. cadastreKey reads it, so whether the building's key appears
     * inside the unit key depends on this link being set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_BUILDING_CONNECTION_ID")
    private Building cadastreBuildingConnection;

    @Column(name = "CADASTRE_BUILDING_UNIT_NUMBER")
    private String cadastreBuildingUnitNumber;

    @Column(name = "CADASTRE_BUILDING_UNIT_TYPE")
    private String cadastreBuildingUnitType;

    @Column(name = "CADASTRE_BUILDING_UNIT_USAGE")
    private String cadastreBuildingUnitUsage;

    public Building getCadastreBuildingConnection() {
        return cadastreBuildingConnection;
    }

    public void setCadastreBuildingConnection(Building cadastreBuildingConnection) {
        this.cadastreBuildingConnection = cadastreBuildingConnection;
    }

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

    @Override
    public void copyDataFromRealEstate(RealEstate realEstate) {
        // Unit fields are taken only from a BuildingUnit source, and other sources leave them as
        // they were.
        super.copyDataFromRealEstate(realEstate);
        if (realEstate instanceof BuildingUnit) {
            // The building link is not copied from the source, so it has to be set separately for
            // cadastreKey to include the building's key.
            BuildingUnit source = (BuildingUnit) realEstate;
            setCadastreBuildingUnitNumber(source.getCadastreBuildingUnitNumber());
            setCadastreBuildingUnitType(source.getCadastreBuildingUnitType());
            setCadastreBuildingUnitUsage(source.getCadastreBuildingUnitUsage());
        }
    }

    @Override
    protected String cadastreKey() {
        // With a linked building, that building's full technical key becomes the second part,
        // which loads the lazy link if needed. Without one, the item's building number is used
        // instead.
        Building building = getCadastreBuildingConnection();
        return RealEstate.technicalKey("UNIT", building == null ? getCadastreBuildingNumber() : building.getTechnicalKey(),
                getCadastreBuildingUnitType(), getCadastreBuildingUnitNumber());
    }
}
