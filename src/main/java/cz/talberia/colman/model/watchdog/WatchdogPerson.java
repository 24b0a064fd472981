/*
 * Represents a natural person party. It is stored in the shared partner table and adds names,
 * degrees and a personal id, all read-only.
 */
package cz.talberia.colman.model.watchdog;

import javax.persistence.*;

/** A person the watchdog reported. */
@Entity
public class WatchdogPerson extends WatchdogPartner {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDITIONAL_DEGREE")
    private String additionalDegree;

    @Column(name = "DEGREE")
    private String degree;

    @Column(name = "FORENAME")
    private String forename;

    /**
     * Kept as text, so any leading zeros or separators stay as they were recorded.
     */
    @Column(name = "PERSONAL_ID")
    private String personalId;

    @Column(name = "SURNAME")
    private String surname;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public String getDegree() {
        return degree;
    }

    public String getForename() {
        return forename;
    }

    public String getPersonalId() {
        return personalId;
    }

    public String getSurname() {
        return surname;
    }
}
