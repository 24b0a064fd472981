/*
 * Read-only lookups over the watchdog cadastre model, each running one JPQL query with positional
 * '?' parameters through the inherited CRUD manager. The list finders return the query result as
 * it is. The single-result lookups all follow one pattern: a null or empty result gives null, more
 * than one row throws NonUniqueResultException, and otherwise the only row is returned. Some
 * queries add fetch joins so the associated collections and references are filled in on the
 * returned entities.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.WatchdogMessage;
import cz.talberia.colmanapi.watchdog.CadastreProcedureManager;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.NonUniqueResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CadastreProcedureManagerBean extends AbstractManager implements CadastreProcedureManager {

    private static final Logger logger = LoggerFactory.getLogger(CadastreProcedureManagerBean.class);

    @Override
    public CadastreProcedure getCadastreProcedureByNumber(String procNr) {
        // No join here, so more than one row means several procedures really share the same
        // number.
        List<CadastreProcedure> list = getCrudManager().runJPQLQuery("SELECT p FROM CadastreProcedure p WHERE p.cadastreProcedureNumber=?",
                CadastreProcedure.class, procNr);
        if (list != null && !list.isEmpty()) {
            // A duplicate is treated as an error instead of returning one of the rows at random.
            if (list.size() > 1) {
                throw new NonUniqueResultException("Multiple CadastreProcedure entity found for cadastreProcedureNumber = " + procNr);
            }
            return list.get(0);
        }
        return null;
    }

    @Override
    public CadastreProcedure getCadastreProcedureByInternalId(String internalId) {
        // DISTINCT matters because the fetch join yields one row per subject. A procedure with 3
        // subjects would otherwise come back 3 times and trip the size > 1 check below, even
        // though only one procedure matches.
        List<CadastreProcedure> list = getCrudManager().runJPQLQuery("SELECT distinct p FROM CadastreProcedure p LEFT JOIN FETCH p.cadastreProcedureSubjects WHERE p.cadastreProcedureInterId=?",
                CadastreProcedure.class, internalId);
        if (list != null && !list.isEmpty()) {
            if (list.size() > 1) {
                throw new NonUniqueResultException("Multiple CadastreProcedure entity found for cadastreProcedureInterId = " + internalId);
            }
            // touch the subjects collection so it is loaded
            for (CadastreProcedure cadastreProcedure : list){
                cadastreProcedure.getCadastreProcedureSubjects();
            }
            return list.get(0);
        }
        return null;
    }

    @Override
    public List<CadastreProcedure> findCadastreProceduresByPartner(Partner partner) {
        // The path runs from procedure to watchdog partner to match. The given partner is compared
        // with both the partner and the sjmPartner of a match, so it is passed twice, once for
        // each '?'. DISTINCT collapses a procedure that is reached through several matches.
        List<CadastreProcedure> list = getCrudManager()
                .runJPQLQuery(
                        "SELECT distinct cadastreProcedure FROM CadastreProcedure cadastreProcedure JOIN cadastreProcedure.watchdogPartners watchdogPartner JOIN watchdogPartner.matches match " +
                                "JOIN match.partner partner WHERE match.partner=? OR match.sjmPartner=?", CadastreProcedure.class,
                        partner, partner);
        return list;
    }

    @Override
    public List<CadastreProcedure> findCadastreProceduresByFunctionalUnit(FunctionalUnit functionalUnit) {
        // DISTINCT keeps a procedure once even when several of its matched functional units point
        // at the same functional unit.
        List<CadastreProcedure> list = getCrudManager()
                .runJPQLQuery(
                        "SELECT distinct cadastreProcedure FROM CadastreProcedure cadastreProcedure JOIN cadastreProcedure.matchedFunctionalUnits matchedFunctionalUnit WHERE matchedFunctionalUnit.functionalUnit=?",
                        CadastreProcedure.class, functionalUnit);
        return list;
    }

    @Override
    public List<CadastreEvent> findEventsInWatchdogMessage(WatchdogMessage message) {
        // Plain filter with no DISTINCT or size check; a message with no events gives whatever
        // empty result the CRUD manager returns.
        return getCrudManager().runJPQLQuery("SELECT e FROM CadastreEvent e WHERE e.message=?", CadastreEvent.class, message);
    }

    @Override
    public TaskNotification getNotificationById(String notificationId) {
        // The string id is parsed before the query runs, so a non-numeric or null id fails with an
        // exception instead of returning null. The LEFT fetch joins load the subject, its partner,
        // the partner's change and event, and the real-estate group with its cadastre event. A
        // notification that lacks any of these links is still returned. DISTINCT removes the row
        // duplication the joins can cause.
        List<TaskNotification> list =
                getCrudManager()
                        .runJPQLQuery(
                                "SELECT DISTINCT tn FROM TaskNotification tn LEFT JOIN FETCH tn.watchdogSubject watchdogTaskNotificationSubject LEFT JOIN FETCH watchdogTaskNotificationSubject.watchdogPartner watchdogPartner " +
                                        "LEFT JOIN FETCH watchdogPartner.change partnerChange LEFT JOIN FETCH partnerChange.event event1 " +
                                        "LEFT JOIN FETCH watchdogTaskNotificationSubject.realEstateGroup realEstateGroup " +
                                        "LEFT JOIN FETCH realEstateGroup.cadastreEvent event2 " +
                                        "WHERE tn.id=?",
                                TaskNotification.class, Long.parseLong(notificationId));
        if (list != null && !list.isEmpty()) {
            if (list.size() > 1) {
                throw new NonUniqueResultException("Multiple TaskNotification entity found for id = " + notificationId);
            }
            return list.get(0);
        }
        return null;
    }
}
