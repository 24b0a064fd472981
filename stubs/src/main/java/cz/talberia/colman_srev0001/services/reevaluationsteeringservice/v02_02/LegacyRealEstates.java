/*
 * Binds repeated realEstate elements to a live list created lazily.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyRealEstates", propOrder = {"realEstate"})
public class LegacyRealEstates {

    @XmlElement(name = "realEstate")
    protected List<LegacyRealEstate> realEstate;

    public List<LegacyRealEstate> getRealEstate() {
        if (realEstate == null) {
            realEstate = new ArrayList<>();
        }
        return this.realEstate;
    }
}
