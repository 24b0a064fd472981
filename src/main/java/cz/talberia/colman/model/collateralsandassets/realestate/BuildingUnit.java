package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class BuildingUnit extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstate {

    private static final long serialVersionUID = 1L;

    private String cadastreBuildingUnitNumber;

    private String cadastreBuildingUnitType;

    private String cadastreBuildingUnitUsage;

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
}
