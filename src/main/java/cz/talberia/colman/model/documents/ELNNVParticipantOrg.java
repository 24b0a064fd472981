/*
 * Adds an organization's name, position and registration number, each a nullable string column, to
 * the participant data inherited from ELNNVParticipant.
 */
package cz.talberia.colman.model.documents;

import javax.persistence.*;

/** An ELNNV participant that is an organization. */
@Entity
public class ELNNVParticipantOrg extends ELNNVParticipant {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME")
    private String name;

    @Column(name = "POSITION")
    private String position;

    /**
     * Kept as text, so leading zeros and non-digit characters in the number are preserved.
     */
    @Column(name = "REGISTRATION_NUMBER")
    private String registrationNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
}
