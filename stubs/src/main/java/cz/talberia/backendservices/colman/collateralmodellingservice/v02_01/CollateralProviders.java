package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralProviders", propOrder = {"collateralProvider"})
public class CollateralProviders {

    @XmlElement(name = "collateralProvider")
    protected List<PartyId> collateralProvider;

    public List<PartyId> getCollateralProvider() {
        if (collateralProvider == null) {
            collateralProvider = new ArrayList<>();
        }
        return this.collateralProvider;
    }
}
