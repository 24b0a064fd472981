package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** Staged cadastre answer to a submission, read by the ELNNV submission batch. */
@Entity
@Table(name = "CMS_SUBMISSION_STAGE")
public class SubmissionStage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CFR_NNV")
    private String CFR_NNV;

    @Column(name = "CPR_NNV")
    private String CPR_NNV;

    public String getCFR_NNV() {
        return CFR_NNV;
    }

    public String getCPR_NNV() {
        return CPR_NNV;
    }
}
