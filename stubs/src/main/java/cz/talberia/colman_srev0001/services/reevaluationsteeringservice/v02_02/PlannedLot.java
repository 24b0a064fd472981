package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlannedLot", propOrder = {"geometricSchemeID", "geometricSchemeOriginDate", "plannedLotArea", "plannedLotCategory", "plannedLotNumberAdditional", "plannedLotNumberMain", "plannedLotNumberingType"})
public class PlannedLot {

    @XmlElement(name = "geometricSchemeID")
    protected String geometricSchemeID;
    @XmlElement(name = "geometricSchemeOriginDate")
    protected XMLGregorianCalendar geometricSchemeOriginDate;
    @XmlElement(name = "plannedLotArea")
    protected BigDecimal plannedLotArea;
    @XmlElement(name = "plannedLotCategory")
    protected String plannedLotCategory;
    @XmlElement(name = "plannedLotNumberAdditional")
    protected String plannedLotNumberAdditional;
    @XmlElement(name = "plannedLotNumberMain")
    protected String plannedLotNumberMain;
    @XmlElement(name = "plannedLotNumberingType")
    protected String plannedLotNumberingType;

    public String getGeometricSchemeID() {
        return geometricSchemeID;
    }

    public void setGeometricSchemeID(String value) {
        this.geometricSchemeID = value;
    }

    public XMLGregorianCalendar getGeometricSchemeOriginDate() {
        return geometricSchemeOriginDate;
    }

    public void setGeometricSchemeOriginDate(XMLGregorianCalendar value) {
        this.geometricSchemeOriginDate = value;
    }

    public BigDecimal getPlannedLotArea() {
        return plannedLotArea;
    }

    public void setPlannedLotArea(BigDecimal value) {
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
}
