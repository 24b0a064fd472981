/*
 * Carries one item's fields for JAXB field binding in the listed element order. The accessors do
 * no checks, so yearOfManufacture and every String may be null.
 */
package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MovableItem", propOrder = {"bodyNumber", "carBrandAndModel", "description", "licencePlateNumber", "manufacturer", "registrationCertificate", "technicalCertificate", "yearOfManufacture"})
public class MovableItem {

    @XmlElement(name = "bodyNumber")
    protected String bodyNumber;
    @XmlElement(name = "carBrandAndModel")
    protected String carBrandAndModel;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "licencePlateNumber")
    protected String licencePlateNumber;
    @XmlElement(name = "manufacturer")
    protected String manufacturer;
    @XmlElement(name = "registrationCertificate")
    protected String registrationCertificate;
    @XmlElement(name = "technicalCertificate")
    protected String technicalCertificate;
    @XmlElement(name = "yearOfManufacture")
    protected Integer yearOfManufacture;

    public String getBodyNumber() {
        return bodyNumber;
    }

    public void setBodyNumber(String value) {
        this.bodyNumber = value;
    }

    public String getCarBrandAndModel() {
        return carBrandAndModel;
    }

    public void setCarBrandAndModel(String value) {
        this.carBrandAndModel = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getLicencePlateNumber() {
        return licencePlateNumber;
    }

    public void setLicencePlateNumber(String value) {
        this.licencePlateNumber = value;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public String getRegistrationCertificate() {
        return registrationCertificate;
    }

    public void setRegistrationCertificate(String value) {
        this.registrationCertificate = value;
    }

    public String getTechnicalCertificate() {
        return technicalCertificate;
    }

    public void setTechnicalCertificate(String value) {
        this.technicalCertificate = value;
    }

    public Integer getYearOfManufacture() {
        return yearOfManufacture;
    }

    public void setYearOfManufacture(Integer value) {
        this.yearOfManufacture = value;
    }
}
