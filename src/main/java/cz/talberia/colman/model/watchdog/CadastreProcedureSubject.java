/*
 * Stores the code of one cadastre procedure subject in CMS_CADASTRE_PROCEDURE_SUBJECT.
 * CadastreProcedure links to subjects many-to-many, so one subject row can belong to several
 * procedures.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A subject of a cadastre procedure. */
@Entity
@Table(name = "CMS_CADASTRE_PROCEDURE_SUBJECT")
public class CadastreProcedureSubject extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_PROCEDURE_SUBJECT_CODE")
    private String cadastreProcedureSubjectCode;

    public String getCadastreProcedureSubjectCode() {
        return cadastreProcedureSubjectCode;
    }
}
