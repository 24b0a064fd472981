package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAllocations", propOrder = {"collateralAllocation"})
public class CollateralAllocations {

    @XmlElement(name = "collateralAllocation")
    protected List<CollateralsAllocation> collateralAllocation;

    public List<CollateralsAllocation> getCollateralAllocation() {
        if (collateralAllocation == null) {
            collateralAllocation = new ArrayList<>();
        }
        return this.collateralAllocation;
    }
}
