package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificate", propOrder = {"cadastreCertificateType", "cadastreTerritory", "city", "county", "note", "ownershipCertOriginDate", "ownershipCertOriginType", "ownershipCertificateNumber"})
public class OwnershipCertificate {

    @XmlElement(name = "cadastreCertificateType")
    protected String cadastreCertificateType;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "county")
    protected String county;
    @XmlElement(name = "note")
    protected String note;
    @XmlElement(name = "ownershipCertOriginDate")
    protected XMLGregorianCalendar ownershipCertOriginDate;
    @XmlElement(name = "ownershipCertOriginType")
    protected String ownershipCertOriginType;
    @XmlElement(name = "ownershipCertificateNumber")
    protected Integer ownershipCertificateNumber;

    public String getCadastreCertificateType() {
        return cadastreCertificateType;
    }

    public void setCadastreCertificateType(String value) {
        this.cadastreCertificateType = value;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String value) {
        this.county = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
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
}
