package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRight", propOrder = {"lots", "realEstateType"})
@XmlSeeAlso({BuildingUnitConstructionRight.class})
public class ConstructionRight extends RealEstateDefinition {

    @XmlElement(name = "lots")
    protected ConstructionRightLots lots;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public ConstructionRightLots getLots() {
        return lots;
    }

    public void setLots(ConstructionRightLots value) {
        this.lots = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
