/*
 * Persists one message linked to a submission through the SUBMISSION_ID foreign key. It holds a
 * numeric code, a domain, a severity and a text, all nullable wrappers or strings.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An error or warning the cadastre reported for a submission. */
@Entity
@Table(name = "CMS_ELNNV_ERROR")
public class ELNNVError extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant's text equals its name, so getText() and name() give the same string for ERROR
     * and WARNING.
     */
    public enum Severities {
        ERROR("ERROR"), WARNING("WARNING");

        private final String text;

        Severities(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    @Column(name = "CODE")
    private Integer code;

    @Column(name = "DOMAIN")
    private String domain;

    /**
     * Stored as a plain String, so setSeverity accepts any value, including ones that match no
     * Severities constant.
     */
    @Column(name = "SEVERITY")
    private String severity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBMISSION_ID")
    private Submission submission;

    @Column(name = "TEXT")
    private String text;

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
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
