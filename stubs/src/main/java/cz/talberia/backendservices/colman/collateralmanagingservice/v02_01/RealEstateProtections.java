package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateProtections", propOrder = {"realEstateProtection"})
public class RealEstateProtections {

    @XmlElement(name = "realEstateProtection")
    protected List<RealEstateProtection> realEstateProtection;

    public List<RealEstateProtection> getRealEstateProtection() {
        if (realEstateProtection == null) {
            realEstateProtection = new ArrayList<>();
        }
        return this.realEstateProtection;
    }
}
