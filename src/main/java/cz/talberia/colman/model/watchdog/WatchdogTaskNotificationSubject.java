/*
 * Describes what a watchdog task notification is about: a legal relation type, a procedure, a
 * change, a real estate group and a party. It also owns the link to the task notifications raised
 * for it. Saving the subject also persists or merges the notifications added to its set, through
 * the cascade.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.notifications.TaskNotification;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** What a watchdog notification is about. */
@Entity
@Table(name = "CMS_WATCHDOG_TASK_NOTIFICATION_SUBJECT")
public class WatchdogTaskNotificationSubject extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_LEGAL_REL_TYPE")
    private String cadastreLegalRelType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_PROCEDURE_ID")
    private CadastreProcedure cadastreProcedure;

    /**
     * This column is named like CHANGE_ID in the partner table but points to a
     * PartnerOtherLegalRelationship, not a cadastre change.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CHANGE_ID")
    private PartnerOtherLegalRelationship change;

    // The notification manager adds the notifications and saves the subject.
    @OneToMany(mappedBy = "watchdogSubject", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<TaskNotification> notifications = new HashSet<>();

    /**
     * This foreign key is independent of WatchdogRealEstateMatchingGroup.notification, so setting
     * one does not set the other.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_GROUP_ID")
    private WatchdogRealEstateMatchingGroup realEstateGroup;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WATCHDOG_PARTNER_ID")
    private WatchdogPartner watchdogPartner;

    public String getCadastreLegalRelType() {
        return cadastreLegalRelType;
    }

    public void setCadastreLegalRelType(String cadastreLegalRelType) {
        this.cadastreLegalRelType = cadastreLegalRelType;
    }

    public CadastreProcedure getCadastreProcedure() {
        return cadastreProcedure;
    }

    public void setCadastreProcedure(CadastreProcedure cadastreProcedure) {
        this.cadastreProcedure = cadastreProcedure;
    }

    public PartnerOtherLegalRelationship getChange() {
        return change;
    }

    public void setChange(PartnerOtherLegalRelationship change) {
        this.change = change;
    }

    /**
     * This returns the live set. The foreign key sits on TaskNotification.watchdogSubject, so a
     * notification added here must also have that field set. Only persist and merge cascade, so
     * removing one from the set does not delete it.
     */
    public Set<TaskNotification> getNotifications() {
        return notifications;
    }

    public WatchdogRealEstateMatchingGroup getRealEstateGroup() {
        return realEstateGroup;
    }

    public void setRealEstateGroup(WatchdogRealEstateMatchingGroup realEstateGroup) {
        this.realEstateGroup = realEstateGroup;
    }

    public WatchdogPartner getWatchdogPartner() {
        return watchdogPartner;
    }

    public void setWatchdogPartner(WatchdogPartner watchdogPartner) {
        this.watchdogPartner = watchdogPartner;
    }
}
