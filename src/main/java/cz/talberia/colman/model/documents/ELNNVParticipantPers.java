/*
 * Adds a person's degrees, personal identifier and birth date to the common participant data. All
 * four columns are nullable.
 */
package cz.talberia.colman.model.documents;

import java.util.Date;
import javax.persistence.*;

/** An ELNNV participant that is a person. */
@Entity
public class ELNNVParticipantPers extends ELNNVParticipant {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDITIONAL_DEGREE")
    private String additionalDegree;

    /**
     * Mapped as TIMESTAMP, so any time of day carried by the Date is stored too. Two birth dates
     * on the same day compare equal only if their time parts also match.
     */
    @Column(name = "BIRTH_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date birthDate;

    @Column(name = "DEGREE")
    private String degree;

    @Column(name = "PERSONAL_ID")
    private String personalId;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }
}
