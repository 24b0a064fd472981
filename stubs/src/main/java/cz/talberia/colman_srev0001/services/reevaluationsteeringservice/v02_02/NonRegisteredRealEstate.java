/*
 * Holds one free-text realEstateDescription, which is null when absent.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NonRegisteredRealEstate", propOrder = {"realEstateDescription"})
public class NonRegisteredRealEstate {

    @XmlElement(name = "realEstateDescription")
    protected String realEstateDescription;

    public String getRealEstateDescription() {
        return realEstateDescription;
    }

    public void setRealEstateDescription(String value) {
        this.realEstateDescription = value;
    }
}
