/*
 * Maps a vehicle as a kind of movable asset item. It adds the body number, brand and model,
 * licence plate, and the registration and technical certificate numbers to the inherited item data
 * such as manufacturer and purchase price. Envers audits these columns with the rest of the
 * entity.
 */
package cz.talberia.colman.model.collateralsandassets.movable;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class MeanOfTransport extends MovableAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Each identifier is kept as free text, and the entity itself checks neither its format nor
     * its uniqueness.
     */
    @Column(name = "BODY_NUMBER")
    private String bodyNumber;

    @Column(name = "CAR_BRAND_AND_MODEL")
    private String carBrandAndModel;

    @Column(name = "LICENCE_PLATE_NUMBER")
    private String licencePlateNumber;

    @Column(name = "REGISTRATION_CERTIFICATE")
    private String registrationCertificate;

    @Column(name = "TECHNICAL_CERTIFICATE")
    private String technicalCertificate;

    public String getBodyNumber() {
        return bodyNumber;
    }

    public void setBodyNumber(String bodyNumber) {
        this.bodyNumber = bodyNumber;
    }

    public String getCarBrandAndModel() {
        return carBrandAndModel;
    }

    public void setCarBrandAndModel(String carBrandAndModel) {
        this.carBrandAndModel = carBrandAndModel;
    }

    public String getLicencePlateNumber() {
        return licencePlateNumber;
    }

    public void setLicencePlateNumber(String licencePlateNumber) {
        this.licencePlateNumber = licencePlateNumber;
    }

    public String getRegistrationCertificate() {
        return registrationCertificate;
    }

    public void setRegistrationCertificate(String registrationCertificate) {
        this.registrationCertificate = registrationCertificate;
    }

    public String getTechnicalCertificate() {
        return technicalCertificate;
    }

    public void setTechnicalCertificate(String technicalCertificate) {
        this.technicalCertificate = technicalCertificate;
    }
}
