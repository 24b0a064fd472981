package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateAssetItems", propOrder = {"realEstateAssetItem"})
public class RealEstateAssetItems {

    @XmlElement(name = "realEstateAssetItem")
    protected List<RealEstateAssetItem> realEstateAssetItem;

    public List<RealEstateAssetItem> getRealEstateAssetItem() {
        if (realEstateAssetItem == null) {
            realEstateAssetItem = new ArrayList<>();
        }
        return this.realEstateAssetItem;
    }
}
