package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_ELNNV_ERROR")
public class ELNNVError extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public enum Severities { ERROR, WARNING }

    @Column(name = "CODE")
    private Integer code;

    @Column(name = "DOMAIN")
    private String domain;

    @Column(name = "SEVERITY")
    private String severity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBMISSION_ID")
    private Submission submission;

    @Column(name = "TEXT")
    private String text;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public Submission getSubmission() {
        return submission;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
