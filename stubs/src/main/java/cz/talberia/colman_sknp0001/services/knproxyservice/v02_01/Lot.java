package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lot", propOrder = {"cadastreLotEvidenceType", "cadastreLotNumberAdditional", "cadastreLotNumberMain", "cadastreLotNumberingType", "cadastreLotOrigin", "cadastreLotPartName", "cadastreTerritory", "originalCadastreTerritory", "ownershipCertificateId"})
public class Lot {

    @XmlElement(name = "cadastreLotEvidenceType")
    protected String cadastreLotEvidenceType;
    @XmlElement(name = "cadastreLotNumberAdditional")
    protected String cadastreLotNumberAdditional;
    @XmlElement(name = "cadastreLotNumberMain")
    protected String cadastreLotNumberMain;
    @XmlElement(name = "cadastreLotNumberingType")
    protected String cadastreLotNumberingType;
    @XmlElement(name = "cadastreLotOrigin")
    protected String cadastreLotOrigin;
    @XmlElement(name = "cadastreLotPartName")
    protected String cadastreLotPartName;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "originalCadastreTerritory")
    protected String originalCadastreTerritory;
    @XmlElement(name = "ownershipCertificateId")
    protected String ownershipCertificateId;

    public String getCadastreLotEvidenceType() {
        return cadastreLotEvidenceType;
    }

    public void setCadastreLotEvidenceType(String value) {
        this.cadastreLotEvidenceType = value;
    }

    public String getCadastreLotNumberAdditional() {
        return cadastreLotNumberAdditional;
    }

    public void setCadastreLotNumberAdditional(String value) {
        this.cadastreLotNumberAdditional = value;
    }

    public String getCadastreLotNumberMain() {
        return cadastreLotNumberMain;
    }

    public void setCadastreLotNumberMain(String value) {
        this.cadastreLotNumberMain = value;
    }

    public String getCadastreLotNumberingType() {
        return cadastreLotNumberingType;
    }

    public void setCadastreLotNumberingType(String value) {
        this.cadastreLotNumberingType = value;
    }

    public String getCadastreLotOrigin() {
        return cadastreLotOrigin;
    }

    public void setCadastreLotOrigin(String value) {
        this.cadastreLotOrigin = value;
    }

    public String getCadastreLotPartName() {
        return cadastreLotPartName;
    }

    public void setCadastreLotPartName(String value) {
        this.cadastreLotPartName = value;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public String getOriginalCadastreTerritory() {
        return originalCadastreTerritory;
    }

    public void setOriginalCadastreTerritory(String value) {
        this.originalCadastreTerritory = value;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String value) {
        this.ownershipCertificateId = value;
    }
}
