package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherRealEstates", propOrder = {"otherRealEstate"})
public class OtherRealEstates {

    @XmlElement(name = "otherRealEstate")
    protected List<RealEstateAssetItem> otherRealEstate;

    public List<RealEstateAssetItem> getOtherRealEstate() {
        if (otherRealEstate == null) {
            otherRealEstate = new ArrayList<>();
        }
        return this.otherRealEstate;
    }
}
