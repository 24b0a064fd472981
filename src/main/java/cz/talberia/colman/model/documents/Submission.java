package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_SUBMISSION")
public class Submission extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public enum States { APPROVED }

    @Column(name = "CFR_NNV")
    private String CFR_NNV;

    @Column(name = "CPR_NNV")
    private String CPR_NNV;

    @Column(name = "CALL_ID")
    private String callID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @Column(name = "ELNNV_FILE_NAME")
    private String elnnvFileName;

    @OneToMany(mappedBy = "submission")
    private Set<ELNNVError> errors = new HashSet<>();

    public String getCFR_NNV() {
        return CFR_NNV;
    }

    public void setCFR_NNV(String CFR_NNV) {
        this.CFR_NNV = CFR_NNV;
    }

    public String getCPR_NNV() {
        return CPR_NNV;
    }

    public void setCPR_NNV(String CPR_NNV) {
        this.CPR_NNV = CPR_NNV;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public ELNNV getElnnv() {
        return elnnv;
    }

    public void setElnnv(ELNNV elnnv) {
        this.elnnv = elnnv;
    }

    public String getElnnvFileName() {
        return elnnvFileName;
    }

    public void setElnnvFileName(String elnnvFileName) {
        this.elnnvFileName = elnnvFileName;
    }

    public Set<ELNNVError> getErrors() {
        return errors;
    }

    public void setErrors(Set<ELNNVError> errors) {
        this.errors = errors;
    }
}
