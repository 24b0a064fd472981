/*
 * Stores one cadastre event that the watchdog reported, with its date, type, use case and
 * description, the message it arrived in, and the changes that point to it. Plain events and
 * subtypes such as CadastreProcedure share the table CMS_CADASTRE_EVENT, told apart by DTYPE.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** An event the cadastre watchdog reported, with its changes. */
@Entity
@Table(name = "CMS_CADASTRE_EVENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public class CadastreEvent extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * This is the inverse of CadastreChange.event: the set only reflects changes whose event is
     * this one. It starts empty, and adding to it does not store a link.
     */
    @OneToMany(mappedBy = "event")
    private Set<CadastreChange> changes = new HashSet<>();

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "EVENT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date eventDate;

    @Column(name = "EVENT_TYPE")
    private String eventType;

    /**
     * The message is fetched lazily on first access, so reading it needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MESSAGE_ID")
    private WatchdogMessage message;

    @Column(name = "USE_CASE")
    private String useCase;

    public Set<CadastreChange> getChanges() {
        return changes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getEventType() {
        return eventType;
    }

    public WatchdogMessage getMessage() {
        return message;
    }

    public String getUseCase() {
        return useCase;
    }

    public void setUseCase(String useCase) {
        this.useCase = useCase;
    }
}
