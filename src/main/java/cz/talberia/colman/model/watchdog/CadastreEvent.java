package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
@Table(name = "CMS_CADASTRE_EVENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public class CadastreEvent extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToMany
    @JoinTable(name = "CMS_CADASTRE_EVENT_CHANGES")
    private Set<CadastreChange> changes = new HashSet<>();

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "EVENT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date eventDate;

    @Column(name = "EVENT_TYPE")
    private String eventType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MESSAGE_ID")
    private WatchdogMessage message;

    @Column(name = "USE_CASE")
    private String useCase;

    public Set<CadastreChange> getChanges() {
        return changes;
    }

    public void setChanges(Set<CadastreChange> changes) {
        this.changes = changes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public WatchdogMessage getMessage() {
        return message;
    }

    public void setMessage(WatchdogMessage message) {
        this.message = message;
    }

    public String getUseCase() {
        return useCase;
    }

    public void setUseCase(String useCase) {
        this.useCase = useCase;
    }
}
