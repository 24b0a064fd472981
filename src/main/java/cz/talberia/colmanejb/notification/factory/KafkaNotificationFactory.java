/*
 * Builds Kafka-processed task notifications for the single event id 3044 and returns null for any
 * other id. For 3044, get3044 builds a quittance-offer notification from the asset and from the
 * main debtor and main product passed in customAttrs, and KafkaNotificationUtils derives its
 * string data fields. getNotification then attaches the entity by runtime type, fills base fields,
 * defaults the segment to CORPORATE, and sets processing type, event id and entity.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.KafkaTaskNotification;
import cz.talberia.colman.model.notifications.QuittanceOfferKafkaTaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@LocalBean
public class KafkaNotificationFactory extends
        AbstractNotificationFactory<KafkaTaskNotification> {

    private static final Logger logger = LoggerFactory.getLogger(KafkaNotificationFactory.class
            .getName());
    private static final List<String> EVENTS = Arrays.asList("3044");

    @Override
    public KafkaTaskNotification getNotification(String id, BusinessEntityHolder<?> entity,
            Map<String, Object> customAttrs, MethodExecutionContext executionContext) {
        if (!EVENTS.contains(id)) {
            if (logger.isDebugEnabled()) {
                logger.debug("No KAFKA rule for event id: " + id);
            }
            return null;
        }
        KafkaTaskNotification notification;
        // The default branch runs only if an id is added to EVENTS without its own case.
        switch (id) {
            case "3044":
                notification = get3044((CollateralAsset) entity, customAttrs);
                break;
            default:
                notification = new KafkaTaskNotification();
                break;
        }
        // For 3044 this sets the asset again, to the same value get3044 set.
        if (entity instanceof Collateral) {
            notification.setCollateral((Collateral) entity);
        } else if (entity instanceof Partner) {
            notification.setClient((Partner) entity);
        } else if (entity instanceof BasicLoan) {
            notification.setLoan((BasicLoan) entity);
            notification.setExtraField1(((BasicLoan) entity).getLoanAgreementNumber());
        } else if (entity instanceof Insurance) {
            notification.setInsurance((Insurance) entity);
        } else if (entity instanceof CollateralAsset) {
            notification.setAsset((CollateralAsset) entity);
        } else if (entity instanceof EvaluationRequest) {
            FunctionalUnit asset = ((EvaluationRequest) entity).getFunctionalUnit();
            notification.setAsset(asset);
            notification.setEntity(asset);
        } else {
            logger.error("Unknown entity type: " + entity.getClass().getSimpleName());
        }

        EntityUtil.setBaseFields(notification);
        if (notification.getSegment() == null) {
            notification.setSegment("CORPORATE");
        }
        notification.setProcessingType("KAFKA");
        notification.setEventId(id);
        // The entity is set last, so for a valuation request it becomes the request instead of the
        // functional unit set above.
        notification.setEntity(entity);
        return notification;
    }

    /**
     * customAttrs must hold a Partner under "mainDebtor" and a BasicLoan under "mainProduct".
     * Without a main debtor, reading its client category throws NullPointerException.
     */
    private KafkaTaskNotification get3044(CollateralAsset entity, Map<String, Object> customAttrs) {
        QuittanceOfferKafkaTaskNotification notification = new QuittanceOfferKafkaTaskNotification();
        EntityUtil.setBaseFields(notification);
        notification.setAsset(entity);
        notification.setClient((Partner) customAttrs.get("mainDebtor"));
        notification.setLoan((BasicLoan) customAttrs.get("mainProduct"));
        notification.setSegment(notification.getClient().getClientCategory());
        // Data fields are derived only after asset, client and loan are set, because the helper
        // reads them.
        notification = new KafkaNotificationUtils().setDataFields(notification);
        return notification;
    }

}
