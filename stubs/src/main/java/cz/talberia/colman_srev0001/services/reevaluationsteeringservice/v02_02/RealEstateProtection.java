package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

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
