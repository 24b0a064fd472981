package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyConstructionRight", propOrder = {"constructionRightUsages", "lots", "validTo"})
public class LegacyConstructionRight {

    @XmlElement(name = "constructionRightUsages")
    protected LegacyConstructionRightUsages constructionRightUsages;
    @XmlElement(name = "lots")
    protected LegacyLots lots;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public LegacyConstructionRightUsages getConstructionRightUsages() {
        return constructionRightUsages;
    }

    public void setConstructionRightUsages(LegacyConstructionRightUsages value) {
        this.constructionRightUsages = value;
    }

    public LegacyLots getLots() {
        return lots;
    }

    public void setLots(LegacyLots value) {
        this.lots = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }
}
