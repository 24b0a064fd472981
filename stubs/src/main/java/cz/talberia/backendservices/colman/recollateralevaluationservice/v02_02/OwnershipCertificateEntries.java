package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateEntries", propOrder = {"ownershipCertificateEntry"})
public class OwnershipCertificateEntries {

    @XmlElement(name = "ownershipCertificateEntry")
    protected List<OwnershipCertificateEntry> ownershipCertificateEntry;

    public List<OwnershipCertificateEntry> getOwnershipCertificateEntry() {
        if (ownershipCertificateEntry == null) {
            ownershipCertificateEntry = new ArrayList<>();
        }
        return this.ownershipCertificateEntry;
    }
}
