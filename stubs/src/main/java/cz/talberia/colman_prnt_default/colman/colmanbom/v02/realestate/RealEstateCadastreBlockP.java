package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateCadastreBlockP", propOrder = {"cadastreCertificateType", "cadastreSite", "cadastreTerritory", "city", "county", "note", "ownershipCertValidityDate", "ownershipCertificateNumber"})
@XmlSeeAlso({BuildingCadastreBlock.class, NRRECadastreBlock.class, RealEstateCadastreBlock.class})
public class RealEstateCadastreBlockP {

    @XmlElement(name = "cadastreCertificateType")
    protected String cadastreCertificateType;
    @XmlElement(name = "cadastreSite")
    protected String cadastreSite;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "county")
    protected String county;
    @XmlElement(name = "note")
    protected String note;
    @XmlElement(name = "ownershipCertValidityDate")
    protected XMLGregorianCalendar ownershipCertValidityDate;
    @XmlElement(name = "ownershipCertificateNumber")
    protected Integer ownershipCertificateNumber;

    public String getCadastreCertificateType() {
        return cadastreCertificateType;
    }

    public void setCadastreCertificateType(String value) {
        this.cadastreCertificateType = value;
    }

    public String getCadastreSite() {
        return cadastreSite;
    }

    public void setCadastreSite(String value) {
        this.cadastreSite = value;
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

    public XMLGregorianCalendar getOwnershipCertValidityDate() {
        return ownershipCertValidityDate;
    }

    public void setOwnershipCertValidityDate(XMLGregorianCalendar value) {
        this.ownershipCertValidityDate = value;
    }

    public Integer getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(Integer value) {
        this.ownershipCertificateNumber = value;
    }
}
