/*
 * Stores one submission as a row of CMS_SUBMISSION with two ELNNV links, two text codes, a call
 * id, a file name and a set of errors. The codes are only written through setters here, and the
 * rest are read through getters.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** One submission of an ELNNV proposal to the cadastre. */
@Entity
@Table(name = "CMS_SUBMISSION")
public class Submission extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Has a single constant; getText returns the text given to it, so APPROVED.getText() yields
     * "approved".
     */
    public enum States {
        APPROVED("approved");

        private final String text;

        States(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    @Column(name = "CFR_NNV")
    private String CFR_NNV;

    @Column(name = "CPR_NNV")
    private String CPR_NNV;

    /**
     * BigDecimal, so the id keeps whatever scale the column delivers.
     */
    @Column(name = "CALL_ID")
    private java.math.BigDecimal callID;

    /**
     * This link and elnnvToAct use two separate foreign keys and may point at the same or at
     * different ELNNV rows.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @Column(name = "ELNNV_FILE_NAME")
    private String elnnvFileName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_TO_ACT_ID")
    private ELNNV elnnvToAct;

    /**
     * Inverse side of ELNNVError.submission. Adding to this set alone stores nothing, because each
     * error's own submission field decides the link. The set starts empty, so a new object never
     * returns null from getErrors.
     */
    @OneToMany(mappedBy = "submission")
    private Set<ELNNVError> errors = new HashSet<>();

    public void setCFR_NNV(String CFR_NNV) {
        this.CFR_NNV = CFR_NNV;
    }

    public void setCPR_NNV(String CPR_NNV) {
        this.CPR_NNV = CPR_NNV;
    }

    public java.math.BigDecimal getCallID() {
        return callID;
    }

    public ELNNV getElnnv() {
        return elnnv;
    }

    public String getElnnvFileName() {
        return elnnvFileName;
    }

    public Set<ELNNVError> getErrors() {
        return errors;
    }
}
