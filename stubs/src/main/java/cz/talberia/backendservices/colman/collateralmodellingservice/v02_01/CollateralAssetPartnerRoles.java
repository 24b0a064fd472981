package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssetPartnerRoles", propOrder = {"collateralAssetPartnerRole"})
public class CollateralAssetPartnerRoles {

    @XmlElement(name = "collateralAssetPartnerRole")
    protected List<CollateralAssetPartnerRole> collateralAssetPartnerRole;

    public List<CollateralAssetPartnerRole> getCollateralAssetPartnerRole() {
        if (collateralAssetPartnerRole == null) {
            collateralAssetPartnerRole = new ArrayList<>();
        }
        return this.collateralAssetPartnerRole;
    }
}
