package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateEntryRealEstateLink", propOrder = {"realEstate"})
public class OwnershipCertificateEntryRealEstateLink {

    @XmlElement(name = "realEstate")
    protected RealEstate realEstate;

    public RealEstate getRealEstate() {
        return realEstate;
    }

    public void setRealEstate(RealEstate value) {
        this.realEstate = value;
    }
}
