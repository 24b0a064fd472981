package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class NonRegisteredREAI extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    private String realEstateDescription;

    public String getRealEstateDescription() {
        return realEstateDescription;
    }

    public void setRealEstateDescription(String realEstateDescription) {
        this.realEstateDescription = realEstateDescription;
    }
}
