/*
 * Builds one LCD task notification for collateral events 3026 and 3034, and returns null for any
 * other event or when nothing matches. getNotification picks the branch for the event, and each
 * branch runs a JPQL query for the distinct pairs of loan and main-debtor partner linked to the
 * collateral. newNotification then orders those rows and fills the notification from the partner
 * in the first row. Event 3026 accepts any corporate main debtor, while 3034 also requires an
 * active loan and a collateral that is activated, preactivated or approved.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.LCDTaskNotification;
import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@LocalBean
public class LCDNotificationFactory extends AbstractNotificationFactory<LCDTaskNotification> {

    private static final Logger logger = LoggerFactory.getLogger(LCDNotificationFactory.class.getName());

    /**
     * Each id here needs its own branch in getNotification, or the call ends in the AssertionError
     * below.
     */
    private static final List<String> EVENTS = Arrays.asList("3026", "3034");
    /**
     * Orders query rows by their loan (element 0): a non-active loan sorts before an active one,
     * and loans of the same kind compare by agreement number, ignoring case. A closed loan "B-7"
     * and an active loan "A-1" end up as B-7 then A-1.
     */
    private static final Comparator<Object[]> AGREEMENT_NUMBER_COMPARATOR = new Comparator<Object[]>() {
        @Override
        public int compare(Object[] o1, Object[] o2) {
			BasicLoan p1= (BasicLoan) o1[0];
			BasicLoan p2 = (BasicLoan) o2[0];
            if(p1.getState().equals("active") && !p2.getState().equals("active")) {
                return 1;
            } else if(p2.getState().equals("active") && !p1.getState().equals("active")) {
                return -1;
            }else {
                return p1.getLoanAgreementNumber().compareToIgnoreCase(p2.getLoanAgreementNumber());
            }
        }
    };
    /**
     * Same ordering, with active loans last, but ties are broken by loan id.
     */
    private static final Comparator<Object[]> ID_COMPARATOR = new Comparator<Object[]>() {
        @Override
        public int compare(Object[] o1, Object[] o2) {
			BasicLoan p1= (BasicLoan) o1[0];
			BasicLoan p2 = (BasicLoan) o2[0];
            if(p1.getState().equals("active") && !p2.getState().equals("active")) {
                return 1;
            } else if(p2.getState().equals("active") && !p1.getState().equals("active")) {
                return -1;
            }else {
                return p1.getId().compareTo(p2.getId());
            }
        }
    };

    /**
     * An unknown id gives null with no error; for 3026 and 3034 the entity must be a Collateral or
     * the cast throws ClassCastException.
     */
    @Override
    public LCDTaskNotification getNotification(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs, MethodExecutionContext executionContext) {

        if(!EVENTS.contains(id)) {
            if(logger.isDebugEnabled() ) logger.debug("No LCD rule for event id: " + id);
            return null;
        }
        if (id.equals("3026")) {
            LCDTaskNotification LCDNotification = get_3026_Notification((Collateral) entity);
            if (LCDNotification != null) {
                LCDNotification.setCollateral((Collateral) entity);
            }else {
                if (logger.isDebugEnabled()) logger.debug("LCD rule does does not match, LCD notification will not be generated. EventId: " + id);
            }
            return LCDNotification;
        }else if (id.equals("3034")) {
            LCDTaskNotification LCDNotification = get_3034_Notification((Collateral) entity);
            if (LCDNotification != null) {
                LCDNotification.setCollateral((Collateral) entity);
            }else {
                if (logger.isDebugEnabled()) logger.debug("LCD rule does does not match, LCD notification will not be generated. EventId: " + id);
            }
            return LCDNotification;
        }
        // Reached only if EVENTS gains an id that has no branch here.
        throw new AssertionError("Unhandled LCDTaskNotification event id: " + id);
    }

    /**
     * Returns null for no rows; otherwise it sorts the caller's list in place, and the partner in
     * the first row (element 1) becomes client and main debtor.
     */
    private LCDTaskNotification newNotification (List<Object[]> results) {
        if (results.isEmpty()) {
            return null;
        }
        try {
            Collections.sort(results, AGREEMENT_NUMBER_COMPARATOR);
        }catch (Exception e) {
            if (logger.isDebugEnabled() ) logger.debug("Can't sort connected loans by LoanAgreementNumber.");
            Collections.sort(results, ID_COMPARATOR);
        }
        Partner partner = (Partner) results.get(0)[1];
        LCDTaskNotification LCDNotification =new LCDTaskNotification();
        LCDNotification.setProcessingType("LCD");
        LCDNotification.setSegment("CORPORATE");
        EntityUtil.setBaseFields((AuditedEntity) LCDNotification);

        LCDNotification.setLastTransition("create");
        LCDNotification.setState("CREATED");

        LCDNotification.setMainDeptorCluid(partner.getCluid());
        LCDNotification.setClient(partner);
        // Only primary positions with employees are scanned. Each primary employee found
        // overwrites the user name, so the last one wins, and the setter is never called when none
        // is found.
        if(partner.getClientServicing() != null && partner.getClientServicing().getPositions() != null){
            for(CRMPosition position : partner.getClientServicing().getPositions()) {
                if(position != null && position.getEmployees() != null && Boolean.TRUE.equals(position.getPrimary())) {
                    for (CSEmployee employee : position.getEmployees()) {
                        if(Boolean.TRUE.equals(employee.getPrimary())) {
                            LCDNotification.setPrimaryEmployeeUserName(employee.getUsername());
                        }
                    }
                }
            }
        }
        return LCDNotification;
    }

	private LCDTaskNotification get_3026_Notification(Collateral collateral) {
        // DISTINCT keeps one row per pair of loan and partner even when the collateral links to
        // the same loan more than once; the single array element is the value for the ? parameter.
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner " +
                "FROM Collateral collateral " +
                "JOIN collateral.loanCollateralLinks link " +
                "JOIN link.loan loan " +
                "JOIN loan.mainDebtor mainDebtor " +
                "JOIN mainDebtor.partner mainDebtorPartner WHERE collateral=? " +
                        "AND mainDebtorPartner.clientCategory IN ('CORPORATE')",
                new Object[]{collateral});
        return newNotification(results);
    }

	private LCDTaskNotification get_3034_Notification(Collateral collateral) {
        // Same joins as event 3026 plus state filters, so every row here carries an active loan
        // and the sort comes down to agreement number or id.
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner " +
                "FROM Collateral collateral " +
                "JOIN collateral.loanCollateralLinks link " +
                "JOIN link.loan loan " +
                "JOIN loan.mainDebtor mainDebtor " +
                "JOIN mainDebtor.partner mainDebtorPartner WHERE collateral=? " +
                        "AND mainDebtorPartner.clientCategory IN ('CORPORATE') " +
                        "AND loan.state = 'active' " +
                        "AND collateral.state IN ('activated', 'preactivated', 'approved')",
                new Object[]{collateral});
        return newNotification(results);
    }
}
