package cz.talberia.colman.model.collateralsandassets.realestate;

import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class NonExistentBuildingUnitREAI extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    private String buildingNumber;

    private BigDecimal buildingUnitArea;

    private Integer buildingUnitFloor;

    private String buildingUnitNumber;

    private String buildingUnitSizeCategory;

    private String buildingUnitType;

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
