/*
 * Creates collateral control queue rows from task notifications through
 * CmtNotificationsQueueManager. It checks the fields taken from the loan, or from the collateral
 * for a virtual overdraft. The queue helper saves the notification and its loan and calls the
 * manager. It then finds the one row whose collateral control id equals the notification id and
 * checks that the row's entity id is the loan id. Each test then inspects the row for its case.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.notifications.CmtNotificationsQueue;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.common.AuditedEntity;

public class CmtNotificationsQueueManagerTest {

    private static <E extends AuditedEntity<?>> E save(E entity) throws Exception {
        return ContainerTestSupport.crud().save(entity, ContainerTestSupport.systemContext());
    }

    private static CmtNotificationsQueue queue(String eventId, String abbreviatedName, BasicLoan loan, Collateral collateral) throws Exception {
        // The manager receives only the notification, so the system context is put on the thread
        // first.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CmtTaskNotification notification = save(ContainerTestSupport.with(new CmtTaskNotification(), "eventId", eventId));
        notification.setAbbreviatedName(abbreviatedName);
        // The loan is saved here and the saved instance is set on the notification, so its id is
        // known for the entityId check. The collateral is set as given, without saving.
        notification.setLoan(save(loan));
        notification.setCollateral(collateral);
        ContainerTestSupport.lookup("CmtNotificationsQueueManager", CmtNotificationsQueueManager.class).createCmtNotificationsQueue(notification);
        // Rows are matched on collateralControlId as a BigDecimal made from the notification id,
        // and exactly one row must exist for each notification.
        List<CmtNotificationsQueue> rows = ContainerTestSupport.crud().runJPQLQuery(
                "select q from CmtNotificationsQueue q where q.collateralControlId = ?", CmtNotificationsQueue.class, new BigDecimal(notification.getId()));
        assertEquals(1, rows.size());
        assertEquals(String.valueOf(notification.getLoan().getId()), ContainerTestSupport.field(rows.get(0), "entityId"));
        return rows.get(0);
    }

    @Test
    public void aLoanControlTakesItsLimitAndDrawingEndAndAFirstControlSubtype() throws Exception {
        Loan loan = new Loan();
        loan.setLoanAgreementNumber("U2-CMT-1");
        loan.setOriginalLimit(new BigDecimal("500000"));
        Date drawingEnd = new SimpleDateFormat("yyyy-MM-dd").parse("2030-06-30");
        loan.setDrawingEnd(drawingEnd);

        CmtNotificationsQueue row = queue("3029", "MKT", loan, null);

        assertEquals("U2-CMT-1", ContainerTestSupport.field(row, "contractNumber"));
        // compareTo is used because BigDecimal.equals also compares scale, so 500000 and 500000.00
        // would not count as equal.
        assertEquals(0, new BigDecimal("500000").compareTo(row.getAmount()));
        assertEquals(drawingEnd.getTime(), row.getDateOfUsageTermination().getTime());
        // The due date is not taken from the loan; it is a fixed value written in the same
        // yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31").getTime(), row.getDueDate().getTime());
        assertEquals("MONITORING", ContainerTestSupport.field(row, "controlType"));
        assertEquals("PRVNI", ContainerTestSupport.field(row, "controlSubtype"));
    }

    @Test
    public void aVirtualOverdraftFallsBackToTheCollateralAgreementWithZeroAmountAndNoUsageEnd() throws Exception {
        // The virtual flag is set through the support helper, not a setter. The overdraft still
        // has a current limit of 100 000, which the row must not take.
        Overdraft overdraft = ContainerTestSupport.with(new Overdraft(), "virtual", true);
        overdraft.setCurrentLimit(new BigDecimal("100000"));
        Collateral collateral = new Collateral();
        collateral.setAgreementNumber("U2-CMT-COLL");

        // The loan case used event 3029, abbreviation MKT and no collateral. Here event 1510,
        // abbreviation 10 and a collateral are given instead. This is expected to give control
        // type COLLATERAL and subtype PO rather than MONITORING and PRVNI.
        CmtNotificationsQueue row = queue("1510", "10", overdraft, collateral);

        assertEquals("U2-CMT-COLL", ContainerTestSupport.field(row, "contractNumber"));
        // For the virtual overdraft the amount is zero and no usage termination date is set, even
        // though a current limit is present.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getAmount()));
        assertNull(row.getDateOfUsageTermination());
        assertEquals("COLLATERAL", ContainerTestSupport.field(row, "controlType"));
        assertEquals("PO", ContainerTestSupport.field(row, "controlSubtype"));
    }
}
