package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstates", propOrder = {"realEstate"})
public class RealEstates {

    @XmlElement(name = "realEstate")
    protected List<RealEstate> realEstate;

    public List<RealEstate> getRealEstate() {
        if (realEstate == null) {
            realEstate = new ArrayList<>();
        }
        return this.realEstate;
    }
}
