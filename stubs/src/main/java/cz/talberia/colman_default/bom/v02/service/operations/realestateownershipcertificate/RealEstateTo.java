package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateTo", propOrder = {"objectUUID"})
public class RealEstateTo {

    @XmlElement(name = "objectUUID")
    protected String objectUUID;

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }
}
