package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "REAIConstructionRight", propOrder = {"ownershipCertificateRef"})
public class REAIConstructionRight {

    @XmlElement(name = "ownershipCertificateRef")
    protected OwnershipCertificateRef ownershipCertificateRef;

    public OwnershipCertificateRef getOwnershipCertificateRef() {
        return ownershipCertificateRef;
    }

    public void setOwnershipCertificateRef(OwnershipCertificateRef value) {
        this.ownershipCertificateRef = value;
    }
}
