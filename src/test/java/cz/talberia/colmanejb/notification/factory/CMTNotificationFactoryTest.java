/*
 * Reproduces event 3029 for a saved active loan. NotificationFactoryFacade returns the coded
 * notifications, and the CMT one supplies the notifications it created. Each of those is mapped
 * with a separately built CmtTaskNotification holding the rule's fields, then saved and processed.
 * The corporate case expects a SENT notification with one CmtNotificationsQueue row carrying the
 * loan agreement number; a retail debtor's loan yields no CMT notification.
 */
package cz.talberia.colmanejb.notification.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.CmtNotificationsQueue;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.notification.NotificationMapper;
import cz.talberia.colmanejb.notification.NotificationProcessingManager;

import hu.appello.webdp.ejb.core.CrudManager;

public class CMTNotificationFactoryTest {

    /**
     * Saves a debtor of the given client category and wraps it in a main-debtor role. It then
     * saves an active loan with the agreement number and a limit of 250000 that references that
     * role.
     */
    private static Loan loanOf(String clientCategory, String agreementNumber) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner debtor = new Partner();
        debtor.setClientCategory(clientCategory);
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(crud.save(debtor, ContainerTestSupport.systemContext()));
        Loan loan = new Loan();
        loan.setState("active");
        loan.setLoanAgreementNumber(agreementNumber);
        loan.setOriginalLimit(new BigDecimal("250000"));
        loan.setMainDebtor(mainDebtor);
        return crud.save(loan, ContainerTestSupport.systemContext());
    }

    /** The loan-control event 3029 as the notification manager joins it: the coded factory, the rule's fields, the save, then processing. */
    private static List<TaskNotification> fire(Loan loan) throws Exception {
        // The thread-local context is set before calling the facade; the final retail call in the
        // test does not set it again.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        List<TaskNotification> factoryNotifications = ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications("3029", loan, null, ContainerTestSupport.systemContext());
        CmtTaskNotification ruleNotification = new CmtTaskNotification();
        ruleNotification.setEventId("3029");
        ruleNotification.setAbbreviatedName("MKT");
        // findFirst().get() throws when the facade returns no CMT notification, so a missing
        // factory result fails the test here.
        List<TaskNotification> created = factoryNotifications.stream().filter(n -> n instanceof CmtTaskNotification).findFirst().get()
                .getCreatedNotificationsList();
        for (TaskNotification cmt : created) {
            // Each created notification is passed together with the rule notification (event 3029,
            // abbreviated name MKT) to NotificationMapper.map, then saved and processed.
            NotificationMapper.map(ruleNotification, cmt);
            TaskNotification saved = ContainerTestSupport.crud().save(cmt, ContainerTestSupport.systemContext());
            ContainerTestSupport.lookup("NotificationProcessingManagerBean", NotificationProcessingManager.class)
                    .process(saved, ContainerTestSupport.systemContext());
            // The saved copy's id is written back so the returned list carries the ids the
            // assertions query by.
            cmt.setId(saved.getId());
        }
        return created;
    }

    @Test
    public void aCorporateLoanControlIsSentToTheCmtQueueAndARetailLoanGetsNone() throws Exception {
        List<TaskNotification> created = fire(loanOf(Partner.ClientCategories.CORPORATE.getText(), "CMTF-LOAN-1"));

        assertEquals(1, created.size());
        CrudManager crud = ContainerTestSupport.crud();
        assertEquals("SENT", crud.find(TaskNotification.class, created.get(0).getId()).getState());
        // The queue row is matched on collateralControlId, which holds the notification id as a
        // BigDecimal.
        List<CmtNotificationsQueue> rows = crud.runJPQLQuery("select q from CmtNotificationsQueue q where q.collateralControlId = ?",
                CmtNotificationsQueue.class, new BigDecimal(created.get(0).getId()));
        assertEquals(1, rows.size());
        assertEquals("CMTF-LOAN-1", ContainerTestSupport.field(rows.get(0), "contractNumber"));
        assertTrue(ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications("3029", loanOf(Partner.ClientCategories.RETAIL.getText(), "CMTF-LOAN-2"), null, ContainerTestSupport.systemContext())
                .stream().noneMatch(n -> n instanceof CmtTaskNotification));
    }
}
