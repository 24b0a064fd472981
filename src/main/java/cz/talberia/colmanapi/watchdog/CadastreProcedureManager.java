/*
 * Local EJB contract for cadastre procedures: looking one up by procedure number or internal id,
 * listing those linked to a partner or a functional unit, listing the events in a watchdog
 * message, and fetching a task notification by its string id.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.WatchdogMessage;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code CadastreProcedureManagerBean}.
 */
@Local
public interface CadastreProcedureManager {

    CadastreProcedure getCadastreProcedureByNumber(String procNr);

    CadastreProcedure getCadastreProcedureByInternalId(String internalId);

    List<CadastreProcedure> findCadastreProceduresByPartner(Partner partner);

    List<CadastreProcedure> findCadastreProceduresByFunctionalUnit(FunctionalUnit functionalUnit);

    List<CadastreEvent> findEventsInWatchdogMessage(WatchdogMessage message);

    TaskNotification getNotificationById(String notificationId);
}
