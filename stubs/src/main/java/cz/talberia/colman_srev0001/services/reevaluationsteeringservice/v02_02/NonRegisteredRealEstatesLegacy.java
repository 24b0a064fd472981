/*
 * Binds repeated nonRegisteredRealEstate elements to a live, lazily created list.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NonRegisteredRealEstatesLegacy", propOrder = {"nonRegisteredRealEstate"})
public class NonRegisteredRealEstatesLegacy {

    @XmlElement(name = "nonRegisteredRealEstate")
    protected List<NonRegisteredRealEstate> nonRegisteredRealEstate;

    public List<NonRegisteredRealEstate> getNonRegisteredRealEstate() {
        if (nonRegisteredRealEstate == null) {
            nonRegisteredRealEstate = new ArrayList<>();
        }
        return this.nonRegisteredRealEstate;
    }
}
