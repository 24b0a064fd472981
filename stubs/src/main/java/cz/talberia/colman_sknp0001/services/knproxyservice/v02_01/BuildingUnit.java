package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnit", propOrder = {"building", "cadastreBuildingUnitNumber", "ownershipCertificateId"})
public class BuildingUnit {

    @XmlElement(name = "building")
    protected Building building;
    @XmlElement(name = "cadastreBuildingUnitNumber")
    protected String cadastreBuildingUnitNumber;
    @XmlElement(name = "ownershipCertificateId")
    protected String ownershipCertificateId;

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(Building value) {
        this.building = value;
    }

    public String getCadastreBuildingUnitNumber() {
        return cadastreBuildingUnitNumber;
    }

    public void setCadastreBuildingUnitNumber(String value) {
        this.cadastreBuildingUnitNumber = value;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String value) {
        this.ownershipCertificateId = value;
    }
}
