package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssetIds", propOrder = {"collateralAssetId"})
public class CollateralAssetIds {

    @XmlElement(name = "collateralAssetId")
    protected List<CollateralAssetId> collateralAssetId;

    public List<CollateralAssetId> getCollateralAssetId() {
        if (collateralAssetId == null) {
            collateralAssetId = new ArrayList<>();
        }
        return this.collateralAssetId;
    }
}
