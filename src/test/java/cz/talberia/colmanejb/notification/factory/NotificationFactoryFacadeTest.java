/*
 * Calls NotificationFactoryFacade.getNotifications directly for several events and entities and
 * checks the notifications it returns. An internal event about a partner gives a CREATED plain
 * notification linked to that client. A quittance offer on an asset gives a CPS notification
 * followed by a Kafka one built from the mainDebtor and mainProduct attributes, and an unknown
 * event gives an empty list. Every call first puts the system context in the thread local.
 */
package cz.talberia.colmanejb.notification.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.notifications.QuittanceOfferKafkaTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class NotificationFactoryFacadeTest {

    /**
     * Queries the facade for a partner with an empty attribute map, setting the thread-local
     * context first.
     */
    private static List<TaskNotification> notifications(String eventId, Partner partner) throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications(eventId, partner, Collections.<String, Object>emptyMap(), ContainerTestSupport.systemContext());
    }

    @Test
    public void anInternalEventAboutAClientGivesACreatedCorporateNotificationForIt() throws Exception {
        Partner partner = ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext());

        List<TaskNotification> notifications = notifications("1001", partner);

        // The plain notification is picked by exact class, so subclasses from other factories are
        // skipped; findFirst().get() throws if none exists.
        TaskNotification internal = notifications.stream().filter(n -> n.getClass() == TaskNotification.class).findFirst().get();
        assertEquals(partner.getId(), internal.getClient().getId());
        assertEquals("CREATED", internal.getState());
        // The partner is saved with no client category set, yet the notification gets the
        // CORPORATE segment.
        assertEquals("CORPORATE", internal.getSegment());
    }

    @Test
    public void aQuittanceOfferGoesToCpsAndLastToKafkaWithTheDebtorAndLoan() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = new CollateralAsset();
        // The asset is given saved type settings and a saved collateral referencing it. The
        // debtor's cluid and the loan number are the values the Kafka notification is expected to
        // carry.
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        crud.save(ContainerTestSupport.with(new Collateral(), "collateralAsset", asset), ContainerTestSupport.systemContext());
        Partner debtor = crud.save(ContainerTestSupport.with(new Partner(), "cluid", "U2-KAFKA-1"), ContainerTestSupport.systemContext());
        Loan loan = new Loan();
        loan.setLoanNumber("U2-LOAN-1");
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        // Debtor and loan are passed only as attributes, under mainDebtor and mainProduct.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("mainDebtor", debtor);
        attrs.put("mainProduct", loan);
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());

        List<TaskNotification> notifications = ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications("3044", asset, attrs, ContainerTestSupport.systemContext());

        // Order matters: the CPS notification comes first and the Kafka one last, marked with
        // processing type KAFKA.
        assertEquals(2, notifications.size());
        assertTrue(notifications.get(0) instanceof CPSTaskNotification);
        QuittanceOfferKafkaTaskNotification kafka = (QuittanceOfferKafkaTaskNotification) notifications.get(1);
        assertEquals("U2-KAFKA-1", ContainerTestSupport.field(kafka, "mainDebtorCluid"));
        assertEquals("U2-LOAN-1", ContainerTestSupport.field(kafka, "loanNumber"));
        assertEquals("KAFKA", kafka.getProcessingType());
    }

    @Test
    public void aQuittanceOfferOnAnAssetWithoutCollateralGoesToKafkaWithAnEmptyCollateralId() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = new CollateralAsset();
        // The setup matches the previous test, except that the asset has no collateral and the
        // debtor and loan are saved empty.
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("mainDebtor", crud.save(new Partner(), ContainerTestSupport.systemContext()));
        attrs.put("mainProduct", crud.save(new Loan(), ContainerTestSupport.systemContext()));
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());

        List<TaskNotification> notifications = ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications("3044", asset, attrs, ContainerTestSupport.systemContext());

        // The Kafka notification is taken as the last in the list; its collateralId is an empty
        // string, not null, when the asset has no collateral.
        assertEquals("", ContainerTestSupport.field(notifications.get(notifications.size() - 1), "collateralId"));
    }

    @Test
    public void anEventNoFactoryKnowsGivesNoNotification() throws Exception {
        // An event id that no factory handles yields an empty list, not null.
        assertTrue(notifications("0000", ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext())).isEmpty());
    }
}
