package cz.talberia.colman.model.notification.cps;

import java.util.ArrayList;
import java.util.List;

public class CollateralsType {

    private List<CollateralType> collateral = new ArrayList<>();

    public List<CollateralType> getCollateral() {
        return collateral;
    }

    public void setCollateral(List<CollateralType> collateral) {
        this.collateral = collateral;
    }
}
