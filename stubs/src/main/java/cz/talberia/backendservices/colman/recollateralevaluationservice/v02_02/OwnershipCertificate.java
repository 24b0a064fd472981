package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificate", propOrder = {"cadastreCertificateType", "cadastreSite", "cadastreTerritory", "city", "county", "locked", "nonRootRealEstates", "note", "objectUUID", "ownershipCertOriginDate", "ownershipCertOriginType", "ownershipCertValidityDate", "ownershipCertificateEntries", "ownershipCertificateNumber", "realEstateShares", "realEstates"})
public class OwnershipCertificate {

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
    @XmlElement(name = "locked")
    protected Boolean locked;
    @XmlElement(name = "nonRootRealEstates")
    protected RealEstates nonRootRealEstates;
    @XmlElement(name = "note")
    protected String note;
    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "ownershipCertOriginDate")
    protected XMLGregorianCalendar ownershipCertOriginDate;
    @XmlElement(name = "ownershipCertOriginType")
    protected String ownershipCertOriginType;
    @XmlElement(name = "ownershipCertValidityDate")
    protected XMLGregorianCalendar ownershipCertValidityDate;
    @XmlElement(name = "ownershipCertificateEntries")
    protected OwnershipCertificateEntries ownershipCertificateEntries;
    @XmlElement(name = "ownershipCertificateNumber")
    protected Integer ownershipCertificateNumber;
    @XmlElement(name = "realEstateShares")
    protected RealEstateShares realEstateShares;
    @XmlElement(name = "realEstates")
    protected RealEstates realEstates;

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

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean value) {
        this.locked = value;
    }

    public RealEstates getNonRootRealEstates() {
        return nonRootRealEstates;
    }

    public void setNonRootRealEstates(RealEstates value) {
        this.nonRootRealEstates = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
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

    public XMLGregorianCalendar getOwnershipCertValidityDate() {
        return ownershipCertValidityDate;
    }

    public void setOwnershipCertValidityDate(XMLGregorianCalendar value) {
        this.ownershipCertValidityDate = value;
    }

    public OwnershipCertificateEntries getOwnershipCertificateEntries() {
        return ownershipCertificateEntries;
    }

    public void setOwnershipCertificateEntries(OwnershipCertificateEntries value) {
        this.ownershipCertificateEntries = value;
    }

    public Integer getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(Integer value) {
        this.ownershipCertificateNumber = value;
    }

    public RealEstateShares getRealEstateShares() {
        return realEstateShares;
    }

    public void setRealEstateShares(RealEstateShares value) {
        this.realEstateShares = value;
    }

    public RealEstates getRealEstates() {
        return realEstates;
    }

    public void setRealEstates(RealEstates value) {
        this.realEstates = value;
    }
}
