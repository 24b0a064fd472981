package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateRef", propOrder = {"objectUUID"})
public class OwnershipCertificateRef {

    @XmlElement(name = "objectUUID")
    protected String objectUUID;

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }
}
