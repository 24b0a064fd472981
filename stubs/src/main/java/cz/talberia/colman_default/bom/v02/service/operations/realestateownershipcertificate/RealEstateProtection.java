package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateProtection", propOrder = {"cadastreProtectionMethod"})
public class RealEstateProtection {

    @XmlElement(name = "cadastreProtectionMethod")
    protected String cadastreProtectionMethod;

    public String getCadastreProtectionMethod() {
        return cadastreProtectionMethod;
    }

    public void setCadastreProtectionMethod(String value) {
        this.cadastreProtectionMethod = value;
    }
}
