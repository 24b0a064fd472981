package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionalUnitItems", propOrder = {"functionalUnitItem"})
public class FunctionalUnitItems {

    @XmlElement(name = "functionalUnitItem")
    protected List<RealEstateAssetItem> functionalUnitItem;

    public List<RealEstateAssetItem> getFunctionalUnitItem() {
        if (functionalUnitItem == null) {
            functionalUnitItem = new ArrayList<>();
        }
        return this.functionalUnitItem;
    }
}
