package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class NonExistentBuildingREAI extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    private String nonExistentBuildingUsage;

    public String getNonExistentBuildingUsage() {
        return nonExistentBuildingUsage;
    }

    public void setNonExistentBuildingUsage(String nonExistentBuildingUsage) {
        this.nonExistentBuildingUsage = nonExistentBuildingUsage;
    }
}
