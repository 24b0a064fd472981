/*
 * Records a real estate asset item for a building unit that does not exist: the number of the
 * building it belongs to and the unit's number, floor, area, size category, type and usage. It
 * adds plain mapped fields to RealEstateAssetItem and no behavior, and Envers audits it while
 * leaving referenced entities unaudited.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import java.math.BigDecimal;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class NonExistentBuildingUnitREAI extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as text, so the building number is stored as given and never parsed as a number.
     */
    @Column(name = "BUILDING_NUMBER")
    private String buildingNumber;

    /**
     * BigDecimal keeps the area exact; no precision or scale is declared on this column here.
     */
    @Column(name = "BUILDING_UNIT_AREA")
    private BigDecimal buildingUnitArea;

    /**
     * Boxed Integer, so an unknown floor stays null; any integer is accepted, negative ones
     * included.
     */
    @Column(name = "BUILDING_UNIT_FLOOR")
    private Integer buildingUnitFloor;

    /**
     * Text like the building number, stored as given rather than as a number.
     */
    @Column(name = "BUILDING_UNIT_NUMBER")
    private String buildingUnitNumber;

    @Column(name = "BUILDING_UNIT_SIZE_CATEGORY")
    private String buildingUnitSizeCategory;

    /**
     * Type, size category and usage are each free text; nothing here checks them against a list of
     * values.
     */
    @Column(name = "BUILDING_UNIT_TYPE")
    private String buildingUnitType;

    @Column(name = "BUILDING_UNIT_USAGE")
    private String buildingUnitUsage;

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public BigDecimal getBuildingUnitArea() {
        return buildingUnitArea;
    }

    public void setBuildingUnitArea(BigDecimal buildingUnitArea) {
        this.buildingUnitArea = buildingUnitArea;
    }

    public Integer getBuildingUnitFloor() {
        return buildingUnitFloor;
    }

    public void setBuildingUnitFloor(Integer buildingUnitFloor) {
        this.buildingUnitFloor = buildingUnitFloor;
    }

    public String getBuildingUnitNumber() {
        return buildingUnitNumber;
    }

    public void setBuildingUnitNumber(String buildingUnitNumber) {
        this.buildingUnitNumber = buildingUnitNumber;
    }

    public String getBuildingUnitSizeCategory() {
        return buildingUnitSizeCategory;
    }

    public void setBuildingUnitSizeCategory(String buildingUnitSizeCategory) {
        this.buildingUnitSizeCategory = buildingUnitSizeCategory;
    }

    public String getBuildingUnitType() {
        return buildingUnitType;
    }

    public void setBuildingUnitType(String buildingUnitType) {
        this.buildingUnitType = buildingUnitType;
    }

    public String getBuildingUnitUsage() {
        return buildingUnitUsage;
    }

    public void setBuildingUnitUsage(String buildingUnitUsage) {
        this.buildingUnitUsage = buildingUnitUsage;
    }
}
