package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedOwnershipCertificate", propOrder = {"cadastreTerritory", "ownershipCertificateNumber"})
public class RelatedOwnershipCertificate {

    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "ownershipCertificateNumber")
    protected String ownershipCertificateNumber;

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public String getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(String value) {
        this.ownershipCertificateNumber = value;
    }
}
