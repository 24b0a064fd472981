/*
 * Stateless EJB that loads cadastre watchdog change records and makes their lazy associations
 * usable by callers. Each refresh method checks whether a change's partner or real-estate link is
 * still an uninitialized Hibernate proxy. If it is, the method re-queries the change with fetch
 * joins and copies the fetched link onto the caller's object, and a partner that is a WatchdogSJM
 * gets a second query for its spouses. The init helpers walk association graphs through getters so
 * that lazy data is loaded, and getU6ForGUI uses them while it sorts a U6 event's changes with
 * changeComparator and collects legal relationships by matching group into a U6ForGUI. The
 * remaining methods are lookups by seal change, group, id or event.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.PartnerChangeOwnership;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.ProcedureParticipant;
import cz.talberia.colman.model.watchdog.RealEstateChange;
import cz.talberia.colman.model.watchdog.RealEstateChangeOwnership;
import cz.talberia.colman.model.watchdog.RealEstateDeleteChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateSealChange;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateIdent;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colman.model.watchdog.WatchdogSJM;
import cz.talberia.colman.model.watchdog.WatchdogTaskNotificationSubject;
import cz.talberia.colmanapi.watchdog.CadastreChangeManager;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.persistence.Query;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

@Stateless
public class CadastreChangeManagerBean extends AbstractManager implements CadastreChangeManager {

   /**
    * Used only through ordinal as the second sort key: INS 0, UPD 1, DEL 2. valueOf throws
    * IllegalArgumentException for any other change type string.
    */
   private enum JPVChangeTypeOrder {

      INS, UPD, DEL
   }

   // Legal relationships come first, ordered by relationship type and then change type; everything else by creation time and id.
   private static final Comparator<CadastreChange> changeComparator = new Comparator<CadastreChange>() {

      @Override
      public int compare(final CadastreChange change1, final CadastreChange change2) {
         if (change1 instanceof RealEstateOtherLegalRelationship && change2 instanceof RealEstateOtherLegalRelationship) {
            final RealEstateOtherLegalRelationship reolr1 = (RealEstateOtherLegalRelationship) change1;
            final RealEstateOtherLegalRelationship reolr2 = (RealEstateOtherLegalRelationship) change2;
            // Relationship types are parsed as integers, so "9" sorts before "10". A non-numeric
            // type throws NumberFormatException out of the sort.
            final int compare =
               Integer.compare(
                  Integer.parseInt(reolr1.getCadastreLegalRelType()),
                  Integer.parseInt(reolr2.getCadastreLegalRelType()));
            // On equal relationship types, inserts come before updates and updates before deletes.
            return compare == 0 ? Integer.compare(JPVChangeTypeOrder.valueOf(reolr1.getChangeType()).ordinal(), JPVChangeTypeOrder.valueOf(reolr2
               .getChangeType()).ordinal()) : compare;
         } else if (change1 instanceof RealEstateOtherLegalRelationship) {
            // Any legal relationship sorts ahead of any other change, which keeps them at the
            // front of getU6ForGUI's list.
            return -1;
         } else if (change2 instanceof RealEstateOtherLegalRelationship) {
            return 1;
         } else {
            // Other changes fall back to creation time and then id. Both must be non-null, since
            // compareTo is called on them directly.
            final int result = change1.getCreateTime().compareTo(change2.getCreateTime());
            if (result == 0) {
               return change1.getId().compareTo(change2.getId());
            }
            return result;
         }
      }
   };

   /**
    * Re-queries only while the partner is an uninitialized proxy. DISTINCT collapses the duplicate
    * rows that the collection fetch of matches produces. If the query finds nothing, the object
    * comes back unchanged.
    */
   public ProcedureParticipant refreshProcedureParticipant(final ProcedureParticipant procedureParticipant) {
      if (!Hibernate.isInitialized(procedureParticipant.getWatchdogPartner())) {
         final ProcedureParticipant ret = getCrudManager().runJPQLQueryWithSingleResult(
            "SELECT DISTINCT procedureParticipant FROM ProcedureParticipant procedureParticipant "
               + "LEFT JOIN FETCH procedureParticipant.watchdogPartner watchdogPartner "
               + "LEFT JOIN FETCH watchdogPartner.matches match "
               + "LEFT JOIN FETCH match.partner partner "
               + "WHERE procedureParticipant=?", ProcedureParticipant.class, procedureParticipant);
         if (ret != null) {
            // The first query does not fetch spouses, so the SJM gets a second query that fills in
            // both of them.
            if (ret.getWatchdogPartner() instanceof WatchdogSJM) {
               refreshWatchdogSJM((WatchdogSJM) ret.getWatchdogPartner());
            }
            // The fetched partner is set on the caller's instance, and that same instance is
            // returned instead of the queried copy.
            procedureParticipant.setWatchdogPartner(ret.getWatchdogPartner());
         }

      }
      return procedureParticipant;
   }

   /**
    * Same pattern as refreshProcedureParticipant, but it loads the real estate together with its
    * functional unit matches and their units.
    */
   public RealEstateDeleteChange refreshRealEstateDeleteChange(final RealEstateDeleteChange realEstateDeleteChange) {
      if (!Hibernate.isInitialized(realEstateDeleteChange.getWatchdogRealEstate())) {
         final RealEstateDeleteChange ret = getCrudManager().runJPQLQueryWithSingleResult(
            "SELECT DISTINCT realEstateDeleteChange FROM RealEstateDeleteChange realEstateDeleteChange "
               + "LEFT JOIN FETCH realEstateDeleteChange.watchdogRealEstate watchdogRealEstate "
               + "LEFT JOIN FETCH watchdogRealEstate.fuMatches fuMatch "
               + "LEFT JOIN FETCH fuMatch.functionalUnit functionalUnit "
               + "WHERE realEstateDeleteChange=?", RealEstateDeleteChange.class, realEstateDeleteChange);
         if (ret != null) {
            realEstateDeleteChange.setWatchdogRealEstate(ret.getWatchdogRealEstate());
         }
      }
      return realEstateDeleteChange;
   }

   /**
    * Same partner-loading pattern as refreshProcedureParticipant, applied to a partner legal
    * relationship.
    */
   public PartnerOtherLegalRelationship refreshPartnerOtherLegalRelationship(
      final PartnerOtherLegalRelationship partnerOtherLegalRelationship) {
      if (!Hibernate.isInitialized(partnerOtherLegalRelationship.getWatchdogPartner())) {
         final PartnerOtherLegalRelationship ret = getCrudManager().runJPQLQueryWithSingleResult(
            "SELECT DISTINCT partnerOtherLegalRelationship FROM PartnerOtherLegalRelationship partnerOtherLegalRelationship "
               + "LEFT JOIN FETCH partnerOtherLegalRelationship.watchdogPartner watchdogPartner "
               + "LEFT JOIN FETCH watchdogPartner.matches match "
               + "LEFT JOIN FETCH match.partner partner "
               + "WHERE partnerOtherLegalRelationship=?", PartnerOtherLegalRelationship.class, partnerOtherLegalRelationship);
         if (ret != null) {
            if (ret.getWatchdogPartner() instanceof WatchdogSJM) {
               refreshWatchdogSJM((WatchdogSJM) ret.getWatchdogPartner());
            }
            partnerOtherLegalRelationship.setWatchdogPartner(ret.getWatchdogPartner());
         }

      }
      return partnerOtherLegalRelationship;
   }

   /**
    * Same partner-loading pattern, applied to a partner ownership change.
    */
   public PartnerChangeOwnership refresPartnerChangeOwnership(final PartnerChangeOwnership partnerChangeOwnership) {
      if (!Hibernate.isInitialized(partnerChangeOwnership.getWatchdogPartner())) {
         final PartnerChangeOwnership ret = getCrudManager().runJPQLQueryWithSingleResult(
            "SELECT DISTINCT partnerChangeOwnership FROM PartnerChangeOwnership partnerChangeOwnership "
               + "LEFT JOIN FETCH partnerChangeOwnership.watchdogPartner watchdogPartner "
               + "LEFT JOIN FETCH watchdogPartner.matches match "
               + "LEFT JOIN FETCH match.partner partner " + "WHERE partnerChangeOwnership=?",
            PartnerChangeOwnership.class, partnerChangeOwnership);
         if (ret != null) {
            if (ret.getWatchdogPartner() instanceof WatchdogSJM) {
               refreshWatchdogSJM((WatchdogSJM) ret.getWatchdogPartner());
            }
            partnerChangeOwnership.setWatchdogPartner(ret.getWatchdogPartner());
         }
      }
      return partnerChangeOwnership;
   }

   /**
    * Same real-estate loading pattern as refreshRealEstateDeleteChange.
    */
   public RealEstateChange refreshRealEstateChange(final RealEstateChange realEstateChange) {
      if (!Hibernate.isInitialized(realEstateChange.getWatchdogRealEstate())) {
         final RealEstateChange ret =
            getCrudManager().runJPQLQueryWithSingleResult(
               "SELECT DISTINCT realEstateChange FROM RealEstateChange realEstateChange "
                  + "LEFT JOIN FETCH realEstateChange.watchdogRealEstate watchdogRealEstate "
                  + "LEFT JOIN FETCH watchdogRealEstate.fuMatches fuMatch "
                  + "LEFT JOIN FETCH fuMatch.functionalUnit functionalUnit " + "WHERE realEstateChange=?",
               RealEstateChange.class, realEstateChange);
         if (ret != null) {
            realEstateChange.setWatchdogRealEstate(ret.getWatchdogRealEstate());
         }
      }
      return realEstateChange;
   }

   /**
    * Here the lazy link is realEstateIdent, and it is the one both checked and replaced.
    */
   public RealEstateChangeOwnership refreshRealEstateChangeOwnership(final RealEstateChangeOwnership realEstateChangeOwnership) {
      if (!Hibernate.isInitialized(realEstateChangeOwnership.getRealEstateIdent())) {
         final RealEstateChangeOwnership ret =
            getCrudManager().runJPQLQueryWithSingleResult(
               "SELECT DISTINCT realEstateChangeOwnership FROM RealEstateChangeOwnership realEstateChangeOwnership "
                  + "LEFT JOIN FETCH realEstateChangeOwnership.realEstateIdent watchdogRealEstate "
                  + "LEFT JOIN FETCH watchdogRealEstate.fuMatches fuMatch "
                  + "LEFT JOIN FETCH fuMatch.functionalUnit functionalUnit " + "WHERE realEstateChangeOwnership=?",
               RealEstateChangeOwnership.class, realEstateChangeOwnership);
         if (ret != null) {
            realEstateChangeOwnership.setRealEstateIdent(ret.getRealEstateIdent());
         }
      }
      return realEstateChangeOwnership;
   }

   /**
    * Same real-estate loading pattern, applied to a seal change.
    */
   public RealEstateSealChange refreshRealEstateSealChange(final RealEstateSealChange realEstateSealChange) {
      if (!Hibernate.isInitialized(realEstateSealChange.getWatchdogRealEstate())) {
         final RealEstateSealChange ret = getCrudManager().runJPQLQueryWithSingleResult(
            "SELECT DISTINCT realEstateSealChange FROM RealEstateSealChange realEstateSealChange "
               + "LEFT JOIN FETCH realEstateSealChange.watchdogRealEstate watchdogRealEstate "
               + "LEFT JOIN FETCH watchdogRealEstate.fuMatches fuMatch "
               + "LEFT JOIN FETCH fuMatch.functionalUnit functionalUnit " + "WHERE realEstateSealChange=?",
            RealEstateSealChange.class, realEstateSealChange);
         if (ret != null) {
            realEstateSealChange.setWatchdogRealEstate(ret.getWatchdogRealEstate());
         }
      }
      return realEstateSealChange;
   }

   /**
    * The id must match an existing row, because the found entity is dereferenced without a null
    * check.
    */
   public PartnerOtherLegalRelationship getPartnerOtherLegalRelationship(final Long id) {
      final PartnerOtherLegalRelationship pjpv = find(PartnerOtherLegalRelationship.class, id);
      initPartner(pjpv.getWatchdogPartner());
      return pjpv;
   }

   /**
    * Loads both real-estate sides and all three parties of a legal relationship; each helper skips
    * null links.
    */
   private void initJPV(final RealEstateOtherLegalRelationship jpv) {
      if (jpv != null) {
         initWatchdogRealEstateIdent(jpv.getRealEstatesRelatedFor());
         initWatchdogRealEstateIdent(jpv.getRealEstatesRelatedTo());
         initPartner(jpv.getPartyWithRelationshipFor());
         initPartner(jpv.getPartyWithRelationshipTo());
         initPartner(jpv.getPartyWithRelationshipSuperior());
      }
   }

   private void initWatchdogRealEstateIdent(final WatchdogRealEstateIdent wdREIdent) {
      if (wdREIdent != null) {
         // Touch the lazy associations so they are loaded.
         for (final FunctionalUnitMatch match : wdREIdent.getFuMatches()) {
            // Reading the asset id goes through the match and its unit, so both are loaded.
            match
               .getFunctionalUnit()
               .getAssetId();
         }
         // The group in turn loads its two partners and unwraps the proxies on its notifications.
         initMatchingGroup(wdREIdent.getRealEstateGroup());
      }
   }

   private void initMatchingGroup(final WatchdogRealEstateMatchingGroup group) {
      if (group != null) {
         initPartner(group.getWatchdogPartnerFor());
         initPartner(group.getWatchdogPartnerTo());
         initNotification(group.getNotification());
      }
   }

   private void initPartner(final WatchdogPartner partner) {
      if (partner != null) {
         // Touch the lazy associations so they are loaded.
         partner.getAddress();
         for (final WatchdogPartnerMatch match : partner.getMatches()) {
            // A bare getPartner can return an uninitialized proxy; calling getDescription on it
            // forces the load.
            match.getPartner();
            match
               .getPartner()
               .getDescription();
         }
         // Recurses into both spouses, so a nested WatchdogSJM would be walked as well.
         if (partner instanceof WatchdogSJM) {
            initPartner(((WatchdogSJM) partner).getSpouse1());
            initPartner(((WatchdogSJM) partner).getSpouse2());
         }
      }
   }

   /**
    * Replaces each proxied asset with the real object that Hibernate's initializer holds. Callers
    * can then see the asset's concrete CollateralAsset subclass rather than a proxy class.
    */
   public void initNotification(final WatchdogTaskNotificationSubject subject) {
      if (subject != null) {
         for (final TaskNotification notification : subject.getNotifications()) {
            if (notification.getAsset() != null && notification.getAsset() instanceof HibernateProxy) {
               notification.setAsset((CollateralAsset) ((HibernateProxy) notification.getAsset()).getHibernateLazyInitializer().getImplementation());
            }
         }
      }
   }

   public U6ForGUI getU6ForGUI(CadastreEvent event) {
      // The id is kept before the reassignment so the exception reports the id that was requested,
      // even when find returns null.
      final Object eventId = event.getId();
      event = find(CadastreEvent.class, event.getId());
      // Throws IllegalStateException unless the reloaded event exists and has type "U6".
      if (event == null || !"U6".equals(event.getEventType())) {
         throw new IllegalStateException("CadastreEvent is not U6 or not found with id: " + eventId);
      }
      final U6ForGUI u6ForGUI = new U6ForGUI();
      // The changes are copied into a new list because Collections.sort reorders in place.
      final List<CadastreChange> sortedChanges = Lists.newArrayList(event.getChanges());
      Collections.sort(sortedChanges, changeComparator);
      final Set<WatchdogRealEstateMatchingGroup> groups = Sets.newHashSet();
      for (final CadastreChange change : sortedChanges) {
         if (change instanceof RealEstateOtherLegalRelationship) {
            final RealEstateOtherLegalRelationship jpv = (RealEstateOtherLegalRelationship) change;
            // A relationship with both real-estate sides set is listed on its own, with no group
            // entry.
            if (jpv.getRealEstatesRelatedFor() != null && jpv.getRealEstatesRelatedTo() != null) {
               initJPV(jpv);
               u6ForGUI.changes.add(jpv);
            } else {
               // In this branch at most one side is set, so the group comes from whichever side
               // exists. Relationships with no side or no group are left out of the result.
               WatchdogRealEstateMatchingGroup group = null;
               if (jpv.getRealEstatesRelatedFor() != null && jpv.getRealEstatesRelatedFor().getRealEstateGroup() != null) {
                  group = jpv.getRealEstatesRelatedFor().getRealEstateGroup();
               }
               if (jpv.getRealEstatesRelatedTo() != null && jpv.getRealEstatesRelatedTo().getRealEstateGroup() != null) {
                  group = jpv.getRealEstatesRelatedTo().getRealEstateGroup();
               }
               // Each matching group is shown once, with all legal relationships belonging to it.
               if (group != null && !groups.contains(group)) {
                  // The first relationship met for a group, in sorted order, becomes that group's
                  // key in groupChanges.
                  u6ForGUI.changes.add(jpv);
                  groups.add(group);
                  initMatchingGroup(group);
                  final U6ForGUI.GroupChange groupChange = new U6ForGUI.GroupChange(group);
                  u6ForGUI.groupChanges.put(jpv, groupChange);
                  // Scans every sorted change, including the key relationship itself, and matches
                  // groups by id rather than by identity. A group with a null id gets its key
                  // entry but no member changes.
                  for (final CadastreChange gChange : sortedChanges) {
                     if (gChange instanceof RealEstateOtherLegalRelationship) {
                        final RealEstateOtherLegalRelationship gJPV = (RealEstateOtherLegalRelationship) gChange;
                        if (group.getId() != null) {
                           if (gJPV.getRealEstatesRelatedFor() != null && gJPV.getRealEstatesRelatedFor().getRealEstateGroup() != null
                              && group.getId().equals(gJPV.getRealEstatesRelatedFor().getRealEstateGroup().getId()) || gJPV.getRealEstatesRelatedTo() != null
                              && gJPV.getRealEstatesRelatedTo().getRealEstateGroup() != null
                              && group.getId().equals(gJPV.getRealEstatesRelatedTo().getRealEstateGroup().getId())) {
                              initJPV(gJPV);
                              groupChange.changes.add(gJPV);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return u6ForGUI;
   }

   /**
    * Fetches the seal change's group together with its notification, the notifications and their
    * assets, so they are readable without further queries. The result is null when the seal change
    * has no group.
    */
   public WatchdogRealEstateMatchingGroup getMatchingGroupOfRealEstateSealChange(final RealEstateSealChange realEstateSealChange) {
      final WatchdogRealEstateMatchingGroup group = getCrudManager().runJPQLQueryWithSingleResult(
         "SELECT DISTINCT realEstateGroup FROM RealEstateSealChange realEstateSealChange LEFT JOIN " + "realEstateSealChange.watchdogRealEstate watchdogRealEstate LEFT JOIN "
            + "watchdogRealEstate.realEstateGroup realEstateGroup LEFT JOIN " + "FETCH realEstateGroup.notification notification LEFT JOIN "
            + "FETCH notification.notifications notifications LEFT JOIN " + "FETCH notifications.asset notificationAsset WHERE " + "realEstateSealChange=?",
         WatchdogRealEstateMatchingGroup.class, realEstateSealChange);
      return group;
   }

   public List<RealEstateSealChange> getRealEstateSealChangesByMatchingGroup(final WatchdogRealEstateMatchingGroup group) {
      // A null group gives null, not an empty list, so callers must check for it.
      if (group == null) {
         return null;
      }
      final List<RealEstateSealChange> ret = getCrudManager().runJPQLQuery(
         "SELECT DISTINCT realEstateSealChange FROM RealEstateSealChange realEstateSealChange " + "LEFT JOIN FETCH realEstateSealChange.watchdogRealEstate watchdogRealEstate "
            + "LEFT JOIN FETCH watchdogRealEstate.fuMatches fuMatch " + "LEFT JOIN FETCH fuMatch.functionalUnit functionalUnit "
            + "LEFT JOIN FETCH watchdogRealEstate.realEstateGroup realEstateGroup " + "WHERE realEstateGroup=?", RealEstateSealChange.class, group);
      return ret;
   }

   /**
    * Fetches both spouses with their addresses, matches and matched partners, then sets them on
    * the passed SJM. The argument itself is returned, and it is left unchanged if the query finds
    * nothing.
    */
   private WatchdogSJM refreshWatchdogSJM(final WatchdogSJM watchdogSJM) {
      final WatchdogSJM ret =
         getCrudManager().runJPQLQueryWithSingleResult(
            "SELECT DISTINCT watchdogSJM FROM WatchdogSJM watchdogSJM LEFT JOIN FETCH watchdogSJM.spouse1 spouse1 LEFT JOIN FETCH watchdogSJM.spouse2 spouse2 "
               + "LEFT JOIN FETCH spouse1.address spouse1Address LEFT JOIN FETCH spouse1.matches spouse1Match LEFT JOIN FETCH spouse1Match.partner spouse1Partner "
               + "LEFT JOIN FETCH spouse2.address spouse2Address LEFT JOIN FETCH spouse2.matches spouse2Match LEFT JOIN FETCH spouse2Match.partner spouse2Partner "
               + "WHERE watchdogSJM=?", WatchdogSJM.class, watchdogSJM);
      if (ret != null) {
         watchdogSJM.setSpouse1(ret.getSpouse1());
         watchdogSJM.setSpouse2(ret.getSpouse2());
      }
      return watchdogSJM;
   }

   /**
    * Returns null when no group has this id.
    */
   public WatchdogRealEstateMatchingGroup getRealEstateMatchingGroupWithFuMatches(final Long groupId) {
      final WatchdogRealEstateMatchingGroup group =
         getCrudManager().runJPQLQueryWithSingleResult("SELECT mg from WatchdogRealEstateMatchingGroup mg where mg.id = ?",
            WatchdogRealEstateMatchingGroup.class, groupId);

      // Load the lazy collection of matched functional units.
      if (group != null && group.getMatchedFunctionalUnits() != null) {
         // Calling size() on the lazy collection forces it to load.
         group
            .getMatchedFunctionalUnits()
            .size();
      }

      return group;
   }

   public List<CadastreChange> findChangesInCadastreEvent(final CadastreEvent event) {
      // Binds the event to positional parameter 1. The order here is by creation time only,
      // without the legal-relationship priority that changeComparator applies.
      final Query q =
         getCrudManager().getEntityManager().createQuery("SELECT c FROM CadastreChange c WHERE c.event=? ORDER BY c.createTime ASC", CadastreChange.class);
      q.setParameter(1, event);
      return q.getResultList();
   }
   
}
