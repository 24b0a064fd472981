/*
 * Binds repeated ownershipCertificate elements to a live list created on first get.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyOwnershipCertificates", propOrder = {"ownershipCertificate"})
public class LegacyOwnershipCertificates {

    @XmlElement(name = "ownershipCertificate")
    protected List<LegacyOwnershipCertificate> ownershipCertificate;

    public List<LegacyOwnershipCertificate> getOwnershipCertificate() {
        if (ownershipCertificate == null) {
            ownershipCertificate = new ArrayList<>();
        }
        return this.ownershipCertificate;
    }
}
