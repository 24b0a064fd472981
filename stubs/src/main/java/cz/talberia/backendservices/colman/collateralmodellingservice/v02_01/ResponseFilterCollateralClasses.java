package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseFilterCollateralClasses", propOrder = {"collateralClass"})
public class ResponseFilterCollateralClasses {

    @XmlElement(name = "collateralClass")
    protected List<CollateralClass> collateralClass;

    public List<CollateralClass> getCollateralClass() {
        if (collateralClass == null) {
            collateralClass = new ArrayList<>();
        }
        return this.collateralClass;
    }
}
