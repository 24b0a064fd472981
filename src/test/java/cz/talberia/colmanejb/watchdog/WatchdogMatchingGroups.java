/*
 * Builds saved fixture matching groups for the U6 and U7 process tests. Each group hangs off a
 * saved cadastre event of the given type, with a saved message. It has one functional-unit match,
 * of the given quality, to a freshly saved empty unit.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** Matching groups of cadastre events for the U6 and U7 process tests. */
final class WatchdogMatchingGroups {

    /**
     * Holds only the static factory and is never instantiated.
     */
    private WatchdogMatchingGroups() {
    }

    /** A group of an event of the given type: one change of the given type, one unit matched with the given quality. */
    static WatchdogRealEstateMatchingGroup group(String eventType, String changeType, String legalRelType, String matchQuality) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // The helper sets the named property and returns the same object, so the event can be
        // built and assigned in one step.
        CadastreEvent event = ContainerTestSupport.with(new CadastreEvent(), "eventType", eventType);
        ContainerTestSupport.with(event, "message", crud.save(new WatchdogMessage(), ContainerTestSupport.systemContext()));
        WatchdogRealEstateMatchingGroup group = new WatchdogRealEstateMatchingGroup();
        // The event is saved before the group that refers to it, and the group before the match
        // that refers to it.
        group.setCadastreEvent(crud.save(event, ContainerTestSupport.systemContext()));
        group.setChangeType(changeType);
        group.setCadastreLegalRelType(legalRelType);
        group = crud.save(group, ContainerTestSupport.systemContext());
        FunctionalUnitMatch match = new FunctionalUnitMatch();
        match.setMatchQuality(matchQuality);
        match.setRealEstateGroup(group);
        // Each call saves a new, empty unit, so each group is matched to a different unit.
        ContainerTestSupport.with(match, "functionalUnit", crud.save(new FunctionalUnit(), ContainerTestSupport.systemContext()));
        crud.save(match, ContainerTestSupport.systemContext());
        return group;
    }
}
