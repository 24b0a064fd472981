package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralClass", propOrder = {"collateralClass"})
public class CollateralClass {

    @XmlElement(name = "collateralClass")
    protected String collateralClass;

    public String getCollateralClass() {
        return collateralClass;
    }

    public void setCollateralClass(String value) {
        this.collateralClass = value;
    }
}
