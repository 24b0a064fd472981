/*
 * Fills the flat string fields of Kafka task notifications from their linked asset, loan, client
 * and collateral, turning missing links into empty strings. One overload handles cadastre-change
 * notifications and the other quittance-offer notifications. For data not held on the
 * notification, such as collateral providers and the primary employee, both fetch beans through
 * the EJB helper. Each returns the instance it was given.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.notifications.CadastreChangeKafkaTaskNotification;
import cz.talberia.colman.model.notifications.QuittanceOfferKafkaTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.partner.PartnerManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

public class KafkaNotificationUtils {

    /**
     * Keeps values already set and fills only the rest; a null notification returns null.
     */
    public CadastreChangeKafkaTaskNotification setDataFields(CadastreChangeKafkaTaskNotification notification) {
        if (notification == null) {
            return null;
        }
        // A missing procedure number is taken from the watchdog subject's cadastre procedure,
        // which must then exist or a NullPointerException follows.
        notification.setCadastreProcedureNumber(notification.getCadastreProcedureNumber() != null
                ? notification.getCadastreProcedureNumber()
                : notification.getWatchdogSubject().getCadastreProcedure().getCadastreProcedureNumber());
        notification.setCadastreChangeType(notification.getCadastreChangeType() != null
                ? notification.getCadastreChangeType() : "");
        notification.setCadastreEventType(notification.getCadastreEventType() != null
                ? notification.getCadastreEventType() : "");
        notification.setAssetId(notification.getAsset() != null ? String.valueOf(notification.getAsset().getAssetId()) : "");

        notification.setCollateralProviderCluid(getCollateralProviderCluid(notification));
        notification.setLoanNumber(notification.getLoan() != null ? notification.getLoan().getLoanNumber() : "");
        notification.setMainDebtorCluid(notification.getClient() != null ? notification.getClient().getCluid() : "");
        notification.setSourceSystem(notification.getAsset() != null ? notification.getAsset().getSourceSystemID() : "");
        notification.setSourceSystemId(notification.getAsset() != null ? notification.getAsset().getSourceID() : "");

        return notification;
    }

    /**
     * Returns the CLUID of the first provider in list order, or an empty string when there is no
     * collateral or no provider.
     */
    private String getCollateralProviderCluid(TaskNotification notification) {
        if (notification.getCollateral() == null) {
            return "";
        }
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        List<Partner> providers = partnerManager.getCollateralProviderPartners(notification.getCollateral());
        if (CollectionUtils.isEmpty(providers)) {
            return "";
        }
        return providers.iterator().next().getCluid();
    }

    /**
     * Unlike the cadastre overload, this one overwrites every field. It needs a non-null
     * notification and asset, because the asset is loaded again by id.
     */
    public QuittanceOfferKafkaTaskNotification setDataFields(QuittanceOfferKafkaTaskNotification notification) {
        notification.setSourceSystem("COLMAN");
        notification.setAssetId(notification.getAsset() != null ? String.valueOf(notification.getAsset().getAssetId()) : "");
        notification.setLoanNumber(notification.getLoan() != null ? notification.getLoan().getLoanNumber() : "");
        notification.setMainDebtorCluid(notification.getClient() != null ? notification.getClient().getCluid() : "");
        notification.setSourceSystemId(notification.getLoan() != null ? notification.getLoan().getSourceSystemId() : "");
        // Type settings and collaterals are read from the asset returned by this lookup, not from
        // the notification's asset.
        CollateralAsset asset = EJBHelper.getInstance().getEjb(BusinessEntityManager.class)
                .find(CollateralAsset.class, notification.getAsset().getId());
        notification.setCollateralCode(asset.getCollateralTypeSettings() != null ? asset.getCollateralTypeSettings().getCollateralCode() : "");
        notification.setCollateralForm(asset.getCollateralTypeSettings() != null ? asset.getCollateralTypeSettings().getCollateralForm() : "");
        // Takes the first collateral in iteration order; an asset without collaterals gives an
        // empty id.
        notification.setCollateralId(!CollectionUtils.isEmpty(asset.getCollaterals()) && asset.getCollaterals().iterator().next() != null
                ? asset.getCollaterals().iterator().next().getCollateralID() : "");
        // Holds the client's primary employee username, or an empty string when there is no client
        // or no employee.
        notification.setPrimaryServicUser(getRSMUsername(notification));
        // Organization clients get party type "P"; every other client, and a null client, get "F".
        notification.setPartyType(notification.getClient() instanceof Organization ? "P" : "F");
        return notification;
    }

    private String getRSMUsername(TaskNotification notification) {
        if (notification.getClient() == null) {
            return "";
        }
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        CSEmployee employee = partnerManager.findPrimaryCSEmployee(notification.getClient());
        if (employee == null) {
            return "";
        }
        return employee.getUsername();
    }
}
