package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateContainer", propOrder = {"ownershipCertificateData", "ownershipCertificateDocument"})
public class OwnershipCertificateContainer {

    @XmlElement(name = "ownershipCertificateData")
    protected OwnershipCertificate ownershipCertificateData;
    @XmlElement(name = "ownershipCertificateDocument")
    protected OwnershipCertificateDocument ownershipCertificateDocument;

    public OwnershipCertificate getOwnershipCertificateData() {
        return ownershipCertificateData;
    }

    public void setOwnershipCertificateData(OwnershipCertificate value) {
        this.ownershipCertificateData = value;
    }

    public OwnershipCertificateDocument getOwnershipCertificateDocument() {
        return ownershipCertificateDocument;
    }

    public void setOwnershipCertificateDocument(OwnershipCertificateDocument value) {
        this.ownershipCertificateDocument = value;
    }
}
