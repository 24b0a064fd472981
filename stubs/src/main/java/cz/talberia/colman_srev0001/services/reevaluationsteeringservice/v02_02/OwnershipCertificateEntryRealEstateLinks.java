package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateEntryRealEstateLinks", propOrder = {"ownershipCertificateEntryRealEstateLink"})
public class OwnershipCertificateEntryRealEstateLinks {

    @XmlElement(name = "ownershipCertificateEntryRealEstateLink")
    protected List<OwnershipCertificateEntryRealEstateLink> ownershipCertificateEntryRealEstateLink;

    public List<OwnershipCertificateEntryRealEstateLink> getOwnershipCertificateEntryRealEstateLink() {
        if (ownershipCertificateEntryRealEstateLink == null) {
            ownershipCertificateEntryRealEstateLink = new ArrayList<>();
        }
        return this.ownershipCertificateEntryRealEstateLink;
    }
}
