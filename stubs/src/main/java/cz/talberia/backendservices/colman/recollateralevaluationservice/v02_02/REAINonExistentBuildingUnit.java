/*
 * JAXB-mapped record of ten optional fields, each with a plain getter and setter that do no
 * checks. Float and Integer are wrapper types, so an absent element stays null rather than zero.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import cz.talberia.colman_clm0003.cdm.v02.crossdomain.simpletypes.CSFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "REAINonExistentBuildingUnit", propOrder = {"buildingNumber", "buildingUnitArea", "buildingUnitFloor", "buildingUnitNumber", "buildingUnitSizeCategory", "buildingUnitType", "buildingUnitUsage", "coownershipShare", "objectUUID", "parentRealEstateRef"})
public class REAINonExistentBuildingUnit {

    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "buildingUnitArea")
    protected Float buildingUnitArea;
    @XmlElement(name = "buildingUnitFloor")
    protected Integer buildingUnitFloor;
    @XmlElement(name = "buildingUnitNumber")
    protected String buildingUnitNumber;
    @XmlElement(name = "buildingUnitSizeCategory")
    protected String buildingUnitSizeCategory;
    @XmlElement(name = "buildingUnitType")
    protected String buildingUnitType;
    @XmlElement(name = "buildingUnitUsage")
    protected String buildingUnitUsage;
    @XmlElement(name = "coownershipShare")
    protected CSFraction coownershipShare;
    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "parentRealEstateRef")
    protected ParentRealEstateRef parentRealEstateRef;

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String value) {
        this.buildingNumber = value;
    }

    public Float getBuildingUnitArea() {
        return buildingUnitArea;
    }

    public void setBuildingUnitArea(Float value) {
        this.buildingUnitArea = value;
    }

    public Integer getBuildingUnitFloor() {
        return buildingUnitFloor;
    }

    public void setBuildingUnitFloor(Integer value) {
        this.buildingUnitFloor = value;
    }

    public String getBuildingUnitNumber() {
        return buildingUnitNumber;
    }

    public void setBuildingUnitNumber(String value) {
        this.buildingUnitNumber = value;
    }

    public String getBuildingUnitSizeCategory() {
        return buildingUnitSizeCategory;
    }

    public void setBuildingUnitSizeCategory(String value) {
        this.buildingUnitSizeCategory = value;
    }

    public String getBuildingUnitType() {
        return buildingUnitType;
    }

    public void setBuildingUnitType(String value) {
        this.buildingUnitType = value;
    }

    public String getBuildingUnitUsage() {
        return buildingUnitUsage;
    }

    public void setBuildingUnitUsage(String value) {
        this.buildingUnitUsage = value;
    }

    public CSFraction getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(CSFraction value) {
        this.coownershipShare = value;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }

    public ParentRealEstateRef getParentRealEstateRef() {
        return parentRealEstateRef;
    }

    public void setParentRealEstateRef(ParentRealEstateRef value) {
        this.parentRealEstateRef = value;
    }
}
