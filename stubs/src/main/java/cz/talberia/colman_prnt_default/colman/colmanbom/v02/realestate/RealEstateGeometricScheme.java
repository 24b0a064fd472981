package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateGeometricScheme", propOrder = {"geometricSchemeID", "geometricSchemeOriginDate"})
public class RealEstateGeometricScheme {

    @XmlElement(name = "geometricSchemeID")
    protected String geometricSchemeID;
    @XmlElement(name = "geometricSchemeOriginDate")
    protected XMLGregorianCalendar geometricSchemeOriginDate;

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
}
