package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.OwnershipCertificate;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateReport", propOrder = {"document", "ownershipCertificate"})
public class OwnershipCertificateReport {

    @XmlElement(name = "document")
    protected Document document;
    @XmlElement(name = "ownershipCertificate")
    protected OwnershipCertificate ownershipCertificate;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document value) {
        this.document = value;
    }

    public OwnershipCertificate getOwnershipCertificate() {
        return ownershipCertificate;
    }

    public void setOwnershipCertificate(OwnershipCertificate value) {
        this.ownershipCertificate = value;
    }
}
