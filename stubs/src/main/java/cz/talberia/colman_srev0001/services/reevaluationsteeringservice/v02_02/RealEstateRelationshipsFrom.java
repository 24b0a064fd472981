package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateRelationshipsFrom", propOrder = {"realEstateRelationship"})
public class RealEstateRelationshipsFrom {

    @XmlElement(name = "realEstateRelationship")
    protected List<RealEstateRelationship> realEstateRelationship;

    public List<RealEstateRelationship> getRealEstateRelationship() {
        if (realEstateRelationship == null) {
            realEstateRelationship = new ArrayList<>();
        }
        return this.realEstateRelationship;
    }
}
