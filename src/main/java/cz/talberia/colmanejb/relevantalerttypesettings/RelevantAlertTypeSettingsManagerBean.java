/*
 * Answers alert questions about partners by querying ClientAlert rows that are active and whose
 * validity window from validFrom to expirationDate, both ends inclusive, contains a reference
 * date, and reads the RelevantAlertTypeSettings table. The two alert checks differ in how the
 * partner is matched (entity versus cluid) and in where the reference date comes from (the
 * injected batch manager versus SysDateUtil). The only shared state is the injected batch manager.
 */
package cz.talberia.colmanejb.relevantalerttypesettings;

import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RelevantAlertTypeSettings;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.relevantalerttypesettings.RelevantAlertTypeSettingsManager;

import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EJB implementation for managing {@link RelevantAlertTypeSettings} and other alert related operations.
 */
@Stateless
public class RelevantAlertTypeSettingsManagerBean extends AbstractManager implements RelevantAlertTypeSettingsManager
{
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(RelevantAlertTypeSettingsManagerBean.class);

    /**
     * The batch manager ejb.
     */
    @EJB
    private CSBatchManager batchManager;
    
    /**
     * Checks whether the partner has an active client alert of the given type valid at the batch system date.
     */
    public boolean isClientAlertValid(Partner partner, String alertType)
    {
        // The batch system date is passed twice, once per placeholder, so an alert counts only
        // when validFrom <= date <= expirationDate.
        List<ClientAlert> clientAlerts = runJPQLQuery(
            "select ca from ClientAlert ca where ca.partner = ? and ca.type = ? and ca.validFrom <= ? and ca.expirationDate >= ? and ca.active = true ", 
            ClientAlert.class, partner, alertType, batchManager.getSystemDate(), batchManager.getSystemDate());

        // Any matching row is enough, so duplicates or several overlapping alerts of the same type
        // still give true.
        if (clientAlerts.size() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isContractRegisterRegistrationNecessary(String cluid) {
        // Matches by the partner's cluid rather than a Partner entity, with the alert type fixed
        // to "1119", and takes the date from SysDateUtil instead of the batch manager, so the two
        // checks can disagree when those dates differ.
        List<ClientAlert> clientAlerts = runJPQLQuery(
            "select ca from ClientAlert ca where ca.partner.cluid = ? and ca.type = ? and ca.validFrom <= ? and ca.expirationDate >= ? and ca.active = true ", 
            ClientAlert.class, cluid, "1119", SysDateUtil.getSysDate(), SysDateUtil.getSysDate());

        if (clientAlerts.size() > 0)
        {
            return true;
        }

        return false;
    }

    @Override
    public List<RelevantAlertTypeSettings> getAllRelevantAlertTypeSettings() {
        return findAll(RelevantAlertTypeSettings.class);
    }

    /**
     * Returns the alert types flagged as relevant for BR0032.
     */
    public List<String> getBR32RelevantAlertTypes() {
        String jpql = "select settings.alertType from RelevantAlertTypeSettings settings where settings.inBR0032 = ?";

        // The single parameter true binds the one placeholder, selecting only settings flagged
        // inBR0032; the rows are alertType values, not whole settings.
        List<?> alertTypes = runJPQLQuery(jpql, true);
        return (List<String>)alertTypes;
    }

}
