/*
 * A cadastre event subtype for a procedure. Its columns live in the shared CMS_CADASTRE_EVENT
 * table and stay null for rows of plain events. It owns a many-to-many link to procedure subjects
 * through a join table, and it sees functional unit matches and watchdog partners only through
 * their own cadastreProcedure references.
 */
package cz.talberia.colman.model.watchdog;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A cadastre procedure reported by the watchdog. */
@Entity
public class CadastreProcedure extends CadastreEvent {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_PROCEDURE_INTER_ID")
    private String cadastreProcedureInterId;

    @Column(name = "CADASTRE_PROCEDURE_NUMBER")
    private String cadastreProcedureNumber;

    /**
     * This is the owning side, so adding or removing subjects here is what changes the rows of the
     * join table when the entity is saved.
     */
    @ManyToMany
    @JoinTable(name = "CMS_CADASTRE_PROCEDURE_CADASTRE_PROCEDURE_SUBJECTS")
    private Set<CadastreProcedureSubject> cadastreProcedureSubjects = new HashSet<>();

    /**
     * This is the inverse of FunctionalUnitMatch.cadastreProcedure. To link a match, call
     * setCadastreProcedure on the match; adding it to this set alone stores nothing.
     */
    @OneToMany(mappedBy = "cadastreProcedure")
    private Set<FunctionalUnitMatch> matchedFunctionalUnits = new HashSet<>();

    @Column(name = "SUBJECT_DESCRIPTION")
    private String subjectDescription;

    @OneToMany(mappedBy = "cadastreProcedure")
    private Set<WatchdogPartner> watchdogPartners = new HashSet<>();

    public String getCadastreProcedureInterId() {
        return cadastreProcedureInterId;
    }

    public String getCadastreProcedureNumber() {
        return cadastreProcedureNumber;
    }

    public Set<CadastreProcedureSubject> getCadastreProcedureSubjects() {
        return cadastreProcedureSubjects;
    }

    public void setSubjectDescription(String subjectDescription) {
        this.subjectDescription = subjectDescription;
    }
}
