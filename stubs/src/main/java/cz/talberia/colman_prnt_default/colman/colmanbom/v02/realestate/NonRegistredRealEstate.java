package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NonRegistredRealEstate", propOrder = {"cadastreBlocks", "realEstateDescription", "realEstateType"})
public class NonRegistredRealEstate extends RealEstateDefinition {

    @XmlElement(name = "cadastreBlocks")
    protected NRRECadastreBlocks cadastreBlocks;
    @XmlElement(name = "realEstateDescription")
    protected String realEstateDescription;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public NRRECadastreBlocks getCadastreBlocks() {
        return cadastreBlocks;
    }

    public void setCadastreBlocks(NRRECadastreBlocks value) {
        this.cadastreBlocks = value;
    }

    public String getRealEstateDescription() {
        return realEstateDescription;
    }

    public void setRealEstateDescription(String value) {
        this.realEstateDescription = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
