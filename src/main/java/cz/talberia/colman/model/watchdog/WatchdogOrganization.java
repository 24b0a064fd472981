package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

@Entity
public class WatchdogOrganization extends WatchdogPartner {

    private static final long serialVersionUID = 1L;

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

    public String getConstructedName() {
        return constructedName;
    }

    public void setConstructedName(String constructedName) {
        this.constructedName = constructedName;
    }

    public String getConstructedRegistrationNumber() {
        return constructedRegistrationNumber;
    }

    public void setConstructedRegistrationNumber(String constructedRegistrationNumber) {
        this.constructedRegistrationNumber = constructedRegistrationNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getRegistrationNumberAppendix() {
        return registrationNumberAppendix;
    }

    public void setRegistrationNumberAppendix(String registrationNumberAppendix) {
        this.registrationNumberAppendix = registrationNumberAppendix;
    }
}
