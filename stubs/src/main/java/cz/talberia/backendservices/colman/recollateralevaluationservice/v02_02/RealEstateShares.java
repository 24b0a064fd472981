/*
 * JAXB list wrapper whose getter creates an empty list when the field is null.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateShares", propOrder = {"realEstateShare"})
public class RealEstateShares {

    @XmlElement(name = "realEstateShare")
    protected List<RealEstateShare> realEstateShare;

    public List<RealEstateShare> getRealEstateShare() {
        if (realEstateShare == null) {
            realEstateShare = new ArrayList<>();
        }
        return this.realEstateShare;
    }
}
