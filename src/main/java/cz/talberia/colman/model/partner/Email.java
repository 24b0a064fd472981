/*
 * Stores an e-mail contact as a CMS_CONTACT row with DTYPE EMAIL, adding the address, its type and
 * the linked ELNNV participant.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.ELNNVParticipant;
import javax.persistence.*;

@Entity
@DiscriminatorValue("EMAIL")
public class Email extends Contact {

    private static final long serialVersionUID = 1L;

    /**
     * Held in its own column next to the inherited contactContent; nothing here keeps the two in
     * step.
     */
    @Column(name = "EMAIL_EMAIL", length = 4000)
    private String email;

    @Column(name = "EMAIL_EMAIL_TYPE", length = 4000)
    private String emailType;

    /**
     * Inverse side owned by ELNNVParticipant.email, so setting it here writes no column.
     */
    @OneToOne(mappedBy = "email")
    private ELNNVParticipant elnnvParticipant;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailType() {
        return emailType;
    }

    public void setEmailType(String emailType) {
        this.emailType = emailType;
    }

    public ELNNVParticipant getElnnvParticipant() {
        return elnnvParticipant;
    }

    public void setElnnvParticipant(ELNNVParticipant elnnvParticipant) {
        this.elnnvParticipant = elnnvParticipant;
    }
}
