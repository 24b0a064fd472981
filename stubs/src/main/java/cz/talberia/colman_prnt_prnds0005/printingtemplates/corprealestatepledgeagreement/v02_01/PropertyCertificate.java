package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyCertificate", propOrder = {"cadastreTerritory", "ownershipCertOriginDate", "ownershipCertOriginType", "ownershipCertificateNumber", "propertyCertificateEntry"})
public class PropertyCertificate {

    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "ownershipCertOriginDate")
    protected XMLGregorianCalendar ownershipCertOriginDate;
    @XmlElement(name = "ownershipCertOriginType")
    protected String ownershipCertOriginType;
    @XmlElement(name = "ownershipCertificateNumber")
    protected Integer ownershipCertificateNumber;
    @XmlElement(name = "propertyCertificateEntry")
    protected List<PropertyCertificateEntry> propertyCertificateEntry;

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public XMLGregorianCalendar getOwnershipCertOriginDate() {
        return ownershipCertOriginDate;
    }

    public void setOwnershipCertOriginDate(XMLGregorianCalendar value) {
        this.ownershipCertOriginDate = value;
    }

    public String getOwnershipCertOriginType() {
        return ownershipCertOriginType;
    }

    public void setOwnershipCertOriginType(String value) {
        this.ownershipCertOriginType = value;
    }

    public Integer getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(Integer value) {
        this.ownershipCertificateNumber = value;
    }

    public List<PropertyCertificateEntry> getPropertyCertificateEntry() {
        if (propertyCertificateEntry == null) {
            propertyCertificateEntry = new ArrayList<>();
        }
        return this.propertyCertificateEntry;
    }
}
