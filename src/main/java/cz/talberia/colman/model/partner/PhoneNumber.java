/*
 * A Contact subclass under the PHONE discriminator that stores a phone number and its type as free
 * text, with a back-link to an ELNNVParticipant.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.ELNNVParticipant;
import javax.persistence.*;

@Entity
@DiscriminatorValue("PHONE")
public class PhoneNumber extends Contact {

    private static final long serialVersionUID = 1L;

    @Column(name = "PHONE_NUMBER_PHONE_NUMBER", length = 4000)
    private String phoneNumber;

    @Column(name = "PHONE_NUMBER_PHONE_TYPE", length = 4000)
    private String phoneType;

    /**
     * This is the inverse side: ELNNVParticipant.phoneNumber owns the link, so the participant
     * must be set on that side for the database to change.
     */
    @OneToOne(mappedBy = "phoneNumber")
    private ELNNVParticipant elnnvParticipant;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public ELNNVParticipant getElnnvParticipant() {
        return elnnvParticipant;
    }

    public void setElnnvParticipant(ELNNVParticipant elnnvParticipant) {
        this.elnnvParticipant = elnnvParticipant;
    }
}
