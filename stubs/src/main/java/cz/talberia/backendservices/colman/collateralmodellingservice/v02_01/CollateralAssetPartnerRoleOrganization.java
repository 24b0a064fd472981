package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssetPartnerRoleOrganization", propOrder = {"name"})
public class CollateralAssetPartnerRoleOrganization {

    @XmlElement(name = "name")
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
