/*
 * Local EJB contract for cadastre changes in watchdog data. It refreshes each kind of change
 * entity, fetches a legal relationship by id, initializes a notification and lists the changes in
 * a cadastre event. It also finds the matching group of a seal change and the seal changes of a
 * group. U6ForGUI, returned by getU6ForGUI, holds an ordered list of changes and an
 * insertion-ordered map from a legal relationship to a GroupChange, which pairs a matching group
 * with its own change list.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.PartnerChangeOwnership;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.ProcedureParticipant;
import cz.talberia.colman.model.watchdog.RealEstateChange;
import cz.talberia.colman.model.watchdog.RealEstateChangeOwnership;
import cz.talberia.colman.model.watchdog.RealEstateDeleteChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateSealChange;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colman.model.watchdog.WatchdogTaskNotificationSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Business interface of {@code CadastreChangeManagerBean}.
 */
@Local
public interface CadastreChangeManager {

    ProcedureParticipant refreshProcedureParticipant(ProcedureParticipant procedureParticipant);

    RealEstateDeleteChange refreshRealEstateDeleteChange(RealEstateDeleteChange realEstateDeleteChange);

    PartnerOtherLegalRelationship refreshPartnerOtherLegalRelationship(PartnerOtherLegalRelationship partnerOtherLegalRelationship);

    PartnerChangeOwnership refresPartnerChangeOwnership(PartnerChangeOwnership partnerChangeOwnership);

    RealEstateChange refreshRealEstateChange(RealEstateChange realEstateChange);

    RealEstateChangeOwnership refreshRealEstateChangeOwnership(RealEstateChangeOwnership realEstateChangeOwnership);

    RealEstateSealChange refreshRealEstateSealChange(RealEstateSealChange realEstateSealChange);

    PartnerOtherLegalRelationship getPartnerOtherLegalRelationship(Long id);

    void initNotification(WatchdogTaskNotificationSubject subject);

    U6ForGUI getU6ForGUI(CadastreEvent event);

    WatchdogRealEstateMatchingGroup getMatchingGroupOfRealEstateSealChange(RealEstateSealChange realEstateSealChange);

    List<RealEstateSealChange> getRealEstateSealChangesByMatchingGroup(WatchdogRealEstateMatchingGroup group);

    WatchdogRealEstateMatchingGroup getRealEstateMatchingGroupWithFuMatches(Long groupId);

    List<CadastreChange> findChangesInCadastreEvent(CadastreEvent event);

    /**
     * A U6 cadastre event prepared for display: the legal relationships in order, and for those
     * that stand for a matching group, the group with all its relationships.
     */
    class U6ForGUI implements Serializable {
        /**
         * Serializing an instance also needs every change, relationship and group it holds to be
         * Serializable.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The list is created empty and never replaced; the public field and the getter expose the
         * same live list, so callers add to it directly.
         */
        public final List<CadastreChange> changes = new ArrayList<CadastreChange>();
        /**
         * Keys are matched by the relationship's own equals and hashCode, and LinkedHashMap
         * returns entries in the order they were put.
         */
        public final Map<RealEstateOtherLegalRelationship, GroupChange> groupChanges = new LinkedHashMap<RealEstateOtherLegalRelationship, GroupChange>();

        public List<CadastreChange> getChanges() {
            return changes;
        }

        public Map<RealEstateOtherLegalRelationship, GroupChange> getGroupChanges() {
            return groupChanges;
        }

        /** A matching group with the legal relationships that belong to it. */
        public static class GroupChange implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Fixed at construction; only the change list grows afterwards, through the field or
             * getChanges.
             */
            public final WatchdogRealEstateMatchingGroup group;
            public final List<CadastreChange> changes = new ArrayList<CadastreChange>();

            public GroupChange(WatchdogRealEstateMatchingGroup group) {
                this.group = group;
            }

            public WatchdogRealEstateMatchingGroup getGroup() {
                return group;
            }

            public List<CadastreChange> getChanges() {
                return changes;
            }
        }
    }
}
