package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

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
