package cz.talberia.colman.model.watchdog;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class CadastreProcedure extends CadastreEvent {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_PROCEDURE_INTER_ID")
    private String cadastreProcedureInterId;

    @Column(name = "CADASTRE_PROCEDURE_NUMBER")
    private String cadastreProcedureNumber;

    @ManyToMany
    @JoinTable(name = "CMS_CADASTRE_PROCEDURE_CADASTRE_PROCEDURE_SUBJECTS")
    private Set<CadastreProcedureSubject> cadastreProcedureSubjects = new HashSet<>();

    @Column(name = "SUBJECT_DESCRIPTION")
    private String subjectDescription;

    public String getCadastreProcedureInterId() {
        return cadastreProcedureInterId;
    }

    public void setCadastreProcedureInterId(String cadastreProcedureInterId) {
        this.cadastreProcedureInterId = cadastreProcedureInterId;
    }

    public String getCadastreProcedureNumber() {
        return cadastreProcedureNumber;
    }

    public void setCadastreProcedureNumber(String cadastreProcedureNumber) {
        this.cadastreProcedureNumber = cadastreProcedureNumber;
    }

    public Set<CadastreProcedureSubject> getCadastreProcedureSubjects() {
        return cadastreProcedureSubjects;
    }

    public void setCadastreProcedureSubjects(Set<CadastreProcedureSubject> cadastreProcedureSubjects) {
        this.cadastreProcedureSubjects = cadastreProcedureSubjects;
    }

    public String getSubjectDescription() {
        return subjectDescription;
    }

    public void setSubjectDescription(String subjectDescription) {
        this.subjectDescription = subjectDescription;
    }
}
