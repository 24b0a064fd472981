package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Collaterals", propOrder = {"collateral"})
public class Collaterals {

    @XmlElement(name = "collateral")
    protected List<Collateral> collateral;

    public List<Collateral> getCollateral() {
        if (collateral == null) {
            collateral = new ArrayList<>();
        }
        return this.collateral;
    }
}
