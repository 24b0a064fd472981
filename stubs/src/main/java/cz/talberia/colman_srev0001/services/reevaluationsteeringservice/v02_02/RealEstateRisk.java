package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateRisk", propOrder = {"realEstateRisk"})
public class RealEstateRisk {

    @XmlElement(name = "realEstateRisk")
    protected String realEstateRisk;

    public String getRealEstateRisk() {
        return realEstateRisk;
    }

    public void setRealEstateRisk(String value) {
        this.realEstateRisk = value;
    }
}
