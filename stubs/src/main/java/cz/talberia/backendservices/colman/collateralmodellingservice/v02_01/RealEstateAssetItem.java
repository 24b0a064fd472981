package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateAssetItem", propOrder = {"buildingCondition", "buildingPurpose", "isSealed", "ownershipCertificate", "realEstateId", "realEstateType"})
public class RealEstateAssetItem {

    @XmlElement(name = "buildingCondition")
    protected String buildingCondition;
    @XmlElement(name = "buildingPurpose")
    protected String buildingPurpose;
    @XmlElement(name = "isSealed")
    protected Boolean isSealed;
    @XmlElement(name = "ownershipCertificate")
    protected OwnershipCertificate ownershipCertificate;
    @XmlElement(name = "realEstateId")
    protected String realEstateId;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public String getBuildingCondition() {
        return buildingCondition;
    }

    public void setBuildingCondition(String value) {
        this.buildingCondition = value;
    }

    public String getBuildingPurpose() {
        return buildingPurpose;
    }

    public void setBuildingPurpose(String value) {
        this.buildingPurpose = value;
    }

    public Boolean isIsSealed() {
        return isSealed;
    }

    public void setIsSealed(Boolean value) {
        this.isSealed = value;
    }

    public OwnershipCertificate getOwnershipCertificate() {
        return ownershipCertificate;
    }

    public void setOwnershipCertificate(OwnershipCertificate value) {
        this.ownershipCertificate = value;
    }

    public String getRealEstateId() {
        return realEstateId;
    }

    public void setRealEstateId(String value) {
        this.realEstateId = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
