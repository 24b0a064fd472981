package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateEntryRealEstateLink", propOrder = {"objectUUID", "realEstate"})
public class OwnershipCertificateEntryRealEstateLink {

    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "realEstate")
    protected RealEstateId realEstate;

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }

    public RealEstateId getRealEstate() {
        return realEstate;
    }

    public void setRealEstate(RealEstateId value) {
        this.realEstate = value;
    }
}
