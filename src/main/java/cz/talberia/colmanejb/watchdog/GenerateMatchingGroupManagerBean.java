/*
 * Turns the changes of one cadastre event into matching groups, each paired with the real estate
 * it concerns, and persists them. generateAndSaveMatchingGroupsForEvent loads the event and calls
 * getMatchingGroupsForEvent, which builds a group for each qualifying change and deduplicates it
 * through groupMatcher against the matchingGroups field. For "U6" events, mergeMatchingGroups then
 * moves some pairs onto a single base group. Each group is stamped as CREATED and saved before its
 * real estate, which is then linked to the saved group; finally the event is flagged and set to
 * "MGGenerated". matchingGroups is reset at the start of every getMatchingGroupsForEvent call, so
 * groupMatcher depends on that call having run first.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.RealEstateChange;
import cz.talberia.colman.model.watchdog.RealEstateChangeOwnership;
import cz.talberia.colman.model.watchdog.RealEstateDeleteChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateSealChange;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.watchdog.GenerateMatchingGroupManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.Pair;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of GenerateMatchingGroup
 */
@Stateless
public class GenerateMatchingGroupManagerBean extends CSBatchManagerBean implements GenerateMatchingGroupManager {

    private static final Logger logger = LoggerFactory.getLogger(GenerateMatchingGroupManagerBean.class);

    @EJB
    private CrudManager crudManager;

    //Local Set, to keep generated MatchingGroup
    private Set<WatchdogRealEstateMatchingGroup> matchingGroups;

    //If there is matching WatchdogRealEstateMatchingGroup in Set, use existing group (associated with group), otherwise add current group into the Set
    private WatchdogRealEstateMatchingGroup groupMatcher(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        // The guard avoids building this long concatenated string when trace logging is off.
        if (logger.isTraceEnabled()){
            logger.trace("Checking if group is in set:\n" + "changeType: " + watchdogRealEstateMatchingGroup.getChangeType() + " | cadastreLegalRelType: " + watchdogRealEstateMatchingGroup.getCadastreLegalRelType()
                    + " | watchdogPartnerFor: " + watchdogRealEstateMatchingGroup.getWatchdogPartnerFor() + " | watchdogPartnerTo: " + watchdogRealEstateMatchingGroup.getWatchdogPartnerTo() + " | realEstateRelatedToUsed: " + watchdogRealEstateMatchingGroup.getRealEstateRelatedToUsed()
                    + " | realEstateRelatedForUsed: " + watchdogRealEstateMatchingGroup.getRealEstateRelatedForUsed() + " | partyWithRelationshipToUsed: " + watchdogRealEstateMatchingGroup.getPartyWithRelationshipToUsed()
                    + " | partyWithRelationshipForUsed: " + watchdogRealEstateMatchingGroup.getPartyWithRelationshipForUsed());
        }
        // Lookup is a linear scan using equalsByData, not the set's own hashing. Two separately
        // created groups with the same data therefore collapse onto whichever was added first.
        for (WatchdogRealEstateMatchingGroup mg : matchingGroups) {
            if (watchdogRealEstateMatchingGroup.equalsByData(mg)) {
                logger.trace("MatchingGroup FOUND -> getting from the set");
                return mg;
            }
        }
        // Example: two RealEstateChange entries with the same change type build equal-by-data
        // groups. The first is added here, and the second call returns that first instance, so
        // both pairs share one group object.
        matchingGroups.add(watchdogRealEstateMatchingGroup);
        logger.trace("MatchingGroup NOT FOUND -> add to set and return");
        return watchdogRealEstateMatchingGroup;
    }


    /**
     * Builds pairs in the order of event.getChanges(). Changes of any type not tested below, or
     * whose real estate reference is null, contribute no pair. The result can be empty, and one
     * group object may appear in several pairs.
     */
    @Override
    public List<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> getMatchingGroupsForEvent(CadastreEvent event) {

        if (logger.isDebugEnabled()) logger.debug("Generating matching groups for event: " + event + "; number of changes: " + event.getChanges().size());

        List<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> returnPairs = Lists.newArrayList();

        //WatchdogRealEstateMatchingGroup generated for this event -> a local set
        matchingGroups = Collections.synchronizedSet(Sets.<WatchdogRealEstateMatchingGroup>newHashSet());

        // generate Matching group from all changes in event
        for (CadastreChange cadastreChange : event.getChanges()) {
            if (logger.isTraceEnabled()) logger.trace("CadastreChange in event " + event + "; change id: " + cadastreChange.getId() + "; " + cadastreChange.getClass().getSimpleName());
            // create Matching group for all real estates in all RealEstateChange and RealEstateChangeOwnership
            if (cadastreChange instanceof RealEstateChange) {
                // The four single-estate branches set identical flags. Only the "related for" flag
                // is true, both party flags are false and both partners are null.
                RealEstateChange change = (RealEstateChange) cadastreChange;
                if (change.getWatchdogRealEstate() != null) {
                    WatchdogRealEstateMatchingGroup matchingGroup = new WatchdogRealEstateMatchingGroup();
                    matchingGroup.setCadastreEvent(event);
                    matchingGroup.setChangeType(cadastreChange.getChangeType());
                    matchingGroup.setRealEstateRelatedToUsed(false);
                    matchingGroup.setPartyWithRelationshipForUsed(false);
                    matchingGroup.setPartyWithRelationshipToUsed(false);
                    matchingGroup.setRealEstateRelatedForUsed(true);
                    // Only the ownership branch carries a legal relationship type; here it is
                    // null.
                    matchingGroup.setCadastreLegalRelType(null);
                    matchingGroup.setWatchdogPartnerFor(null);
                    matchingGroup.setWatchdogPartnerTo(null);
                    // The segment is always UNKNOWN at generation time, in every branch.
                    matchingGroup.setSegment(WatchdogBatchManager.EnumClientCategory.UNKNOWN.name());
                    // The reassignment makes the pair reference the shared instance whenever an
                    // equal group already exists for this event.
                    matchingGroup = groupMatcher(matchingGroup);
                    returnPairs.add(new Pair(matchingGroup, change.getWatchdogRealEstate()));
                }
            } else if (cadastreChange instanceof RealEstateChangeOwnership) {
                RealEstateChangeOwnership change = (RealEstateChangeOwnership) cadastreChange;
                if (change.getRealEstateIdent() != null) {
                    WatchdogRealEstateMatchingGroup matchingGroup = new WatchdogRealEstateMatchingGroup();
                    matchingGroup.setCadastreEvent(event);
                    matchingGroup.setChangeType(cadastreChange.getChangeType());
                    matchingGroup.setRealEstateRelatedToUsed(false);
                    matchingGroup.setPartyWithRelationshipForUsed(false);
                    matchingGroup.setPartyWithRelationshipToUsed(false);
                    matchingGroup.setRealEstateRelatedForUsed(true);
                    // Copying the legal relationship type means ownership changes with different
                    // types get separate groups even when the change type is the same.
                    matchingGroup.setCadastreLegalRelType(change.getCadastreLegalRelType());
                    matchingGroup.setWatchdogPartnerFor(null);
                    matchingGroup.setWatchdogPartnerTo(null);
                    matchingGroup.setSegment(WatchdogBatchManager.EnumClientCategory.UNKNOWN.name());
                    matchingGroup = groupMatcher(matchingGroup);
                    // This branch pairs the group with getRealEstateIdent rather than
                    // getWatchdogRealEstate.
                    returnPairs.add(new Pair(matchingGroup, change.getRealEstateIdent()));
                }
                //create Matching group for WatchdogRealEstate in RealEstateDeleteChange
            } else if (cadastreChange instanceof RealEstateDeleteChange) {
                // This branch and the seal branch build groups with the same settings as the
                // RealEstateChange branch; only the change type read from the change can differ.
                RealEstateDeleteChange change = (RealEstateDeleteChange) cadastreChange;
                if (change.getWatchdogRealEstate() != null) {
                    WatchdogRealEstateMatchingGroup matchingGroup = new WatchdogRealEstateMatchingGroup();
                    matchingGroup.setCadastreEvent(event);
                    matchingGroup.setChangeType(cadastreChange.getChangeType());
                    matchingGroup.setRealEstateRelatedToUsed(false);
                    matchingGroup.setPartyWithRelationshipForUsed(false);
                    matchingGroup.setPartyWithRelationshipToUsed(false);
                    matchingGroup.setRealEstateRelatedForUsed(true);
                    matchingGroup.setCadastreLegalRelType(null);
                    matchingGroup.setWatchdogPartnerFor(null);
                    matchingGroup.setWatchdogPartnerTo(null);
                    matchingGroup.setSegment(WatchdogBatchManager.EnumClientCategory.UNKNOWN.name());
                    matchingGroup = groupMatcher(matchingGroup);
                    returnPairs.add(new Pair(matchingGroup, change.getWatchdogRealEstate()));
                }
                //create Matching group for WatchdogRealEstate in RealEstateSealChange
            } else if (cadastreChange instanceof RealEstateSealChange) {
                RealEstateSealChange change = (RealEstateSealChange) cadastreChange;
                if (change.getWatchdogRealEstate() != null) {
                    WatchdogRealEstateMatchingGroup matchingGroup = new WatchdogRealEstateMatchingGroup();
                    matchingGroup.setCadastreEvent(event);
                    matchingGroup.setChangeType(cadastreChange.getChangeType());
                    matchingGroup.setRealEstateRelatedToUsed(false);
                    matchingGroup.setPartyWithRelationshipForUsed(false);
                    matchingGroup.setPartyWithRelationshipToUsed(false);
                    matchingGroup.setRealEstateRelatedForUsed(true);
                    matchingGroup.setCadastreLegalRelType(null);
                    matchingGroup.setWatchdogPartnerFor(null);
                    matchingGroup.setWatchdogPartnerTo(null);
                    matchingGroup.setSegment(WatchdogBatchManager.EnumClientCategory.UNKNOWN.name());
                    matchingGroup = groupMatcher(matchingGroup);
                    returnPairs.add(new Pair(matchingGroup, change.getWatchdogRealEstate()));
                }
            } else if (cadastreChange instanceof RealEstateOtherLegalRelationship) {
                // create Matching group for WatchdogRealEstates related for (RealEstatesRelatedFor) in RealEstateOtherLegalRelationship
                RealEstateOtherLegalRelationship change = (RealEstateOtherLegalRelationship) cadastreChange;
                // The "for" side of a legal relationship: "related for" is true and "related to"
                // is false.
                if (change.getRealEstatesRelatedFor() != null) {
                    WatchdogRealEstateMatchingGroup matchingGroup = new WatchdogRealEstateMatchingGroup();
                    matchingGroup.setCadastreEvent(event);
                    matchingGroup.setRealEstateRelatedForUsed(true);
                    matchingGroup.setRealEstateRelatedToUsed(false);
                    matchingGroup.setWatchdogPartnerFor(change.getPartyWithRelationshipFor());
                    matchingGroup.setWatchdogPartnerTo(change.getPartyWithRelationshipTo());
                    // Partners are copied even when null; each party flag records whether that
                    // party is present.
                    matchingGroup.setPartyWithRelationshipForUsed(change.getPartyWithRelationshipFor() != null);
                    matchingGroup.setPartyWithRelationshipToUsed(change.getPartyWithRelationshipTo() != null);
                    matchingGroup.setChangeType(change.getChangeType());
                    matchingGroup.setCadastreLegalRelType(change.getCadastreLegalRelType());
                    matchingGroup.setSegment(WatchdogBatchManager.EnumClientCategory.UNKNOWN.name());
                    matchingGroup = groupMatcher(matchingGroup);
                    returnPairs.add(new Pair(matchingGroup, change.getRealEstatesRelatedFor()));
                }

                // create Matching group for WatchdogRealEstates related to (RealEstatesRelatedTo) in RealEstateOtherLegalRelationship
                if (change.getRealEstatesRelatedTo() != null) {
                    // Mirror of the "for" group with the two real-estate flags swapped. A change
                    // with estates on both sides yields two pairs. mergeMatchingGroups later
                    // selects on exactly these flags.
                    WatchdogRealEstateMatchingGroup matchingGroup = new WatchdogRealEstateMatchingGroup();
                    matchingGroup.setCadastreEvent(event);
                    matchingGroup.setRealEstateRelatedForUsed(false);
                    matchingGroup.setRealEstateRelatedToUsed(true);
                    matchingGroup.setWatchdogPartnerFor(change.getPartyWithRelationshipFor());
                    matchingGroup.setWatchdogPartnerTo(change.getPartyWithRelationshipTo());
                    matchingGroup.setPartyWithRelationshipForUsed(change.getPartyWithRelationshipFor() != null);
                    matchingGroup.setPartyWithRelationshipToUsed(change.getPartyWithRelationshipTo() != null);
                    matchingGroup.setChangeType(change.getChangeType());
                    matchingGroup.setCadastreLegalRelType(change.getCadastreLegalRelType());
                    matchingGroup.setSegment(WatchdogBatchManager.EnumClientCategory.UNKNOWN.name());
                    //check if there is already the same matching group created (generated in getMatchingGroupForEvent) in matchingGroups then set, otherwise add into Set
                    matchingGroup = groupMatcher(matchingGroup);
                    returnPairs.add(new Pair(matchingGroup, change.getRealEstatesRelatedTo()));
                }
            }
        }

        // The caller may still modify this list in place, as the merge step does.
        return returnPairs;
    }


    /**
     * The event is looked up by id and dereferenced directly. On normal completion the exit code
     * is always SUCCESS; exceptions from the saves propagate to the caller.
     */
    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode generateAndSaveMatchingGroupsForEvent(Long eventId, MethodExecutionContext methodExecutionContext) {
        // Find event
        CadastreEvent cadastreEvent = crudManager.find(CadastreEvent.class, eventId);

        List<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> matchingGroupPairs = getMatchingGroupsForEvent(cadastreEvent);

        // merge matching groups only for U6 events
        if ("U6".equals(cadastreEvent.getEventType())){

            // The merge edits matchingGroupPairs in place, so the save loop below sees the merged
            // pairs.
            mergeMatchingGroups(matchingGroupPairs);
        }

        // An empty list only skips the saving; the flag and the state change below still happen.
        if (!matchingGroupPairs.isEmpty()) {
            for (Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate> matchingGroupForRealEstate : matchingGroupPairs) {
                WatchdogRealEstateMatchingGroup matchingGroup = matchingGroupForRealEstate.getFirst();

                // Initialization state machine
                matchingGroup.setState(DefaultStateMachine.Status.CREATED.name());
                // A group shared by several pairs is stamped and saved once per pair that
                // references it.
                matchingGroup.setLastTransition(DefaultStateMachine.Status.CREATED.name());
                matchingGroup.setCreateUser("SYSTEM");
                matchingGroup.setCreateTime(new Date());
                matchingGroup.setLastTime(new Date());

                //the saving of WatchdogRealEstateMatchingGroup and the related WatchdogAbstractRealEstate is synchronized
                synchronized (this) {
                    // Holding the lock on this bean instance keeps each group save and the
                    // matching estate save together. The estate is linked to the instance returned
                    // by save, not to the original object.
                    WatchdogRealEstateMatchingGroup savedGroup = crudManager.save(matchingGroup, methodExecutionContext);

                    // group has to be saved before real estate
                    if (matchingGroupForRealEstate.getSecond() instanceof WatchdogAbstractRealEstate) {
                        // The instanceof test is false for a null estate, which is then left
                        // unsaved. The estate is cast to AuditedEntity for saving.
                        matchingGroupForRealEstate.getSecond().setRealEstateGroup(savedGroup);
                        crudManager.save((AuditedEntity) matchingGroupForRealEstate.getSecond(), methodExecutionContext);
                    }
                }
            }
        }

        // Runs only after every pair has been processed, so the flag and the "MGGenerated" state
        // mean all groups of the event were saved.
        addProcessingFlag("MATCHING_GROUPS_GENERATED", cadastreEvent);

        cadastreEvent.setState("MGGenerated");

        // The event is saved last, carrying the flag and the new state.
        crudManager.save(cadastreEvent, methodExecutionContext);

        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    /**
     * Only groups with a "for" party that are on the "to" side are considered: party-for used,
     * related-for false, related-to true. They are grouped by event, for-party internal id, change
     * type and legal relationship type. Within a key, if exactly one group also has a "to" party,
     * it becomes the base and every pair of the other groups is moved onto it. Example: pairs
     * (A,e1), (B,e2), (B,e3) share a key and only A has a "to" party, so the result is (A,e1),
     * (A,e2), (A,e3) with A marked merged.
     */
    private void mergeMatchingGroups(List<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> pairs) {

        Map<String, Set<WatchdogRealEstateMatchingGroup>> map = Maps.newHashMap();

        for(Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate> pair : pairs){
            WatchdogRealEstateMatchingGroup mg = pair.getFirst();

            if (Boolean.TRUE.equals(mg.getPartyWithRelationshipForUsed()) &&
                    Boolean.FALSE.equals(mg.getRealEstateRelatedForUsed()) &&
                    Boolean.TRUE.equals(mg.getRealEstateRelatedToUsed())){

                // getWatchdogPartnerFor is non-null here because party-for-used is set true only
                // when that partner exists. All groups come from one event, so the event part of
                // the key is the same for every group.
                String key = mg.getCadastreEvent().toString() + "-"
                        + mg.getWatchdogPartnerFor().getPartyInternalId()
                        + "-" + mg.getChangeType()
                        + "-" + mg.getCadastreLegalRelType();

                Set<WatchdogRealEstateMatchingGroup> set = map.get(key);

                if (set == null){
                    if (logger.isDebugEnabled()) logger.debug("New merging group key: " + key);
                    set = Sets.newHashSet();
                    map.put(key, set);
                }

                if (logger.isDebugEnabled()) logger.debug("Add " + mg + " to merging group: " + key);
                // The set holds each group once, even when several pairs share it.
                set.add(mg);

            }
        }

        for(String key : map.keySet()){

            Set<WatchdogRealEstateMatchingGroup> set = map.get(key);

            // The loop counts the groups with a "to" party and keeps the last one seen; the base
            // is only used when that count is exactly one.
            int counter = 0;
            WatchdogRealEstateMatchingGroup base = null;

            for (WatchdogRealEstateMatchingGroup mg : set){
                if (Boolean.TRUE.equals(mg.getPartyWithRelationshipToUsed())){
                    counter++;
                    base = mg;
                }
            }

            if (logger.isDebugEnabled()) logger.debug("Merging group with key " + key + " has " + counter + " PartyWithRelationshipToUsed == TRUE matching group");

            // With no such group, or with two or more, there is no single base, and the key's
            // pairs are left unchanged.
            if (base != null && counter == 1){
                // Replacement pairs are collected separately because adding to the list while
                // iterating it would break the iterator.
                Set<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> merged = Sets.newHashSet();
                for (Iterator<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> iterator = pairs.iterator(); iterator.hasNext(); ){
                    Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate> pair = iterator.next();
                    // Pairs whose group is the base itself, and pairs of groups outside this key,
                    // are kept as they are.
                    if (!base.equals(pair.getFirst()) && set.contains(pair.getFirst())){
                        if (logger.isDebugEnabled()) logger.debug("Merging " + pair.getFirst() + " into " + base);
                        //remove matching group
                        iterator.remove();
                        //mark base matching group as merged
                        base.setMerged(Boolean.TRUE);
                        //add base with another WatchdogRealEstate (merged)
                        merged.add(new Pair<>(base, pair.getSecond()));
                    }
                }
                // Merged pairs are appended, so they follow all remaining pairs in the list.
                pairs.addAll(merged);
            }

        }

    }

}
