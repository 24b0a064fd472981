/*
 * A TaskNotification subtype that adds the fields for the common notification queue: link,
 * creation time, domain, severity, source and type. All six are plain columns with no allowed
 * values enforced here. creationDate can be set but not read back through this class.
 */
package cz.talberia.colman.model.notifications;

import java.util.Date;
import javax.persistence.*;

/** A notification for the common notification queue. */
@Entity
public class CNQTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    @Column(name = "APPLICATION_LINK")
    private String applicationLink;

    /**
     * Full timestamp. When never set it stays null, since nothing in this class fills it on
     * creation.
     */
    @Column(name = "CREATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @Column(name = "DOMAIN")
    private String domain;

    @Column(name = "SEVERITY")
    private String severity;

    @Column(name = "SOURCE")
    private String source;

    /**
     * Free text; domain, severity, source and type each accept any string.
     */
    @Column(name = "TYPE")
    private String type;

    public String getApplicationLink() {
        return applicationLink;
    }

    public void setApplicationLink(String applicationLink) {
        this.applicationLink = applicationLink;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
