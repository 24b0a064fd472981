package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRight", propOrder = {"constructionRightUsages", "validTo"})
public class ConstructionRight {

    @XmlElement(name = "constructionRightUsages")
    protected ConstructionRightUsages constructionRightUsages;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public ConstructionRightUsages getConstructionRightUsages() {
        return constructionRightUsages;
    }

    public void setConstructionRightUsages(ConstructionRightUsages value) {
        this.constructionRightUsages = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }
}
