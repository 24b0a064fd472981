package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Building", propOrder = {"cadastreBuildingNumber", "cadastreBuildingType", "cadastreCityPart", "identificationLot", "ownershipCertificateId"})
public class Building {

    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingType")
    protected String cadastreBuildingType;
    @XmlElement(name = "cadastreCityPart")
    protected String cadastreCityPart;
    @XmlElement(name = "identificationLot")
    protected IdentificationLot identificationLot;
    @XmlElement(name = "ownershipCertificateId")
    protected String ownershipCertificateId;

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String value) {
        this.cadastreBuildingNumber = value;
    }

    public String getCadastreBuildingType() {
        return cadastreBuildingType;
    }

    public void setCadastreBuildingType(String value) {
        this.cadastreBuildingType = value;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String value) {
        this.cadastreCityPart = value;
    }

    public IdentificationLot getIdentificationLot() {
        return identificationLot;
    }

    public void setIdentificationLot(IdentificationLot value) {
        this.identificationLot = value;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String value) {
        this.ownershipCertificateId = value;
    }
}
