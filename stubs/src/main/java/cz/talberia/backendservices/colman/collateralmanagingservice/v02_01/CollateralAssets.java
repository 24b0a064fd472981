package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssets", propOrder = {"collateralAsset"})
public class CollateralAssets {

    @XmlElement(name = "collateralAsset")
    protected List<CollateralAsset> collateralAsset;

    public List<CollateralAsset> getCollateralAsset() {
        if (collateralAsset == null) {
            collateralAsset = new ArrayList<>();
        }
        return this.collateralAsset;
    }
}
