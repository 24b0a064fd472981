package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyCertificates", propOrder = {"propertyCertificate"})
public class PropertyCertificates {

    @XmlElement(name = "propertyCertificate")
    protected List<PropertyCertificate> propertyCertificate;

    public List<PropertyCertificate> getPropertyCertificate() {
        if (propertyCertificate == null) {
            propertyCertificate = new ArrayList<>();
        }
        return this.propertyCertificate;
    }
}
