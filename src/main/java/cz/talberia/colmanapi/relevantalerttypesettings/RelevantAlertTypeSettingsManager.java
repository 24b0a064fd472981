/*
 * Local EJB business interface over relevant alert type settings: boolean checks for a partner's
 * alert type and for a cluid, the list of all settings, and the BR32 alert types as strings.
 */
package cz.talberia.colmanapi.relevantalerttypesettings;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RelevantAlertTypeSettings;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code RelevantAlertTypeSettingsManagerBean}.
 */
@Local
public interface RelevantAlertTypeSettingsManager {

    boolean isClientAlertValid(Partner partner, String alertType);

    boolean isContractRegisterRegistrationNecessary(String cluid);

    List<RelevantAlertTypeSettings> getAllRelevantAlertTypeSettings();

    List<String> getBR32RelevantAlertTypes();
}
