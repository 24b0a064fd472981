package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyBuilding", propOrder = {"cadastreBuildingNumber", "cadastreBuildingType", "cadastreBuildingUsage", "cadastreCityPart", "lots", "relatedOwnershipCertificate"})
public class LegacyBuilding {

    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingType")
    protected String cadastreBuildingType;
    @XmlElement(name = "cadastreBuildingUsage")
    protected String cadastreBuildingUsage;
    @XmlElement(name = "cadastreCityPart")
    protected String cadastreCityPart;
    @XmlElement(name = "lots")
    protected LegacyLots lots;
    @XmlElement(name = "relatedOwnershipCertificate")
    protected LegacyRelatedOwnershipCertificate relatedOwnershipCertificate;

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

    public String getCadastreBuildingUsage() {
        return cadastreBuildingUsage;
    }

    public void setCadastreBuildingUsage(String value) {
        this.cadastreBuildingUsage = value;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String value) {
        this.cadastreCityPart = value;
    }

    public LegacyLots getLots() {
        return lots;
    }

    public void setLots(LegacyLots value) {
        this.lots = value;
    }

    public LegacyRelatedOwnershipCertificate getRelatedOwnershipCertificate() {
        return relatedOwnershipCertificate;
    }

    public void setRelatedOwnershipCertificate(LegacyRelatedOwnershipCertificate value) {
        this.relatedOwnershipCertificate = value;
    }
}
