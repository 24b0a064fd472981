/*
 * Represents an organization party. It is stored in the shared partner table and told apart there
 * by the discriminator column. It keeps the reported name and registration number with its
 * appendix, plus a constructed name and number.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** An organization the watchdog reported. */
@Entity
public class WatchdogOrganization extends WatchdogPartner {

    private static final long serialVersionUID = 1L;

    /**
     * The constructed name and number have setters but no getters, while the reported name and
     * numbers have getters but no setters. The application writes the first pair and only reads
     * the second.
     */
    @Column(name = "CONSTRUCTED_NAME")
    private String constructedName;

    @Column(name = "CONSTRUCTED_REGISTRATION_NUMBER")
    private String constructedRegistrationNumber;

    @Column(name = "NAME")
    private String name;

    @Column(name = "REGISTRATION_NUMBER")
    private String registrationNumber;

    @Column(name = "REGISTRATION_NUMBER_APPENDIX")
    private String registrationNumberAppendix;

    public void setConstructedName(String constructedName) {
        this.constructedName = constructedName;
    }

    public void setConstructedRegistrationNumber(String constructedRegistrationNumber) {
        this.constructedRegistrationNumber = constructedRegistrationNumber;
    }

    public String getName() {
        return name;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getRegistrationNumberAppendix() {
        return registrationNumberAppendix;
    }
}
