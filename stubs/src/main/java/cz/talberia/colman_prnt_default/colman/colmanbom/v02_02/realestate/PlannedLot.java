package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlannedLot", propOrder = {"plannedLotArea", "plannedLotCategory", "plannedLotNumberAdditional", "plannedLotNumberMain", "plannedLotNumberingType", "realEstateGeometricScheme", "realEstateType"})
public class PlannedLot {

    @XmlElement(name = "plannedLotArea")
    protected Float plannedLotArea;
    @XmlElement(name = "plannedLotCategory")
    protected String plannedLotCategory;
    @XmlElement(name = "plannedLotNumberAdditional")
    protected String plannedLotNumberAdditional;
    @XmlElement(name = "plannedLotNumberMain")
    protected String plannedLotNumberMain;
    @XmlElement(name = "plannedLotNumberingType")
    protected String plannedLotNumberingType;
    @XmlElement(name = "realEstateGeometricScheme")
    protected RealEstateGeometricScheme realEstateGeometricScheme;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public Float getPlannedLotArea() {
        return plannedLotArea;
    }

    public void setPlannedLotArea(Float value) {
        this.plannedLotArea = value;
    }

    public String getPlannedLotCategory() {
        return plannedLotCategory;
    }

    public void setPlannedLotCategory(String value) {
        this.plannedLotCategory = value;
    }

    public String getPlannedLotNumberAdditional() {
        return plannedLotNumberAdditional;
    }

    public void setPlannedLotNumberAdditional(String value) {
        this.plannedLotNumberAdditional = value;
    }

    public String getPlannedLotNumberMain() {
        return plannedLotNumberMain;
    }

    public void setPlannedLotNumberMain(String value) {
        this.plannedLotNumberMain = value;
    }

    public String getPlannedLotNumberingType() {
        return plannedLotNumberingType;
    }

    public void setPlannedLotNumberingType(String value) {
        this.plannedLotNumberingType = value;
    }

    public RealEstateGeometricScheme getRealEstateGeometricScheme() {
        return realEstateGeometricScheme;
    }

    public void setRealEstateGeometricScheme(RealEstateGeometricScheme value) {
        this.realEstateGeometricScheme = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
