/*
 * Exercises three insurance batch operations against a container-deployed bean and checks each
 * effect by reloading the insurance from storage rather than trusting the instance in hand. Each
 * test saves a fresh insurance through insurance() and passes it to one bean method. It then reads
 * back the state, the notified monitoring date or the processing-flag string. The bean is looked
 * up once and shared by all tests.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colmanapi.batch.InsuranceBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class InsuranceBatchManagerBeanTest {

    private static InsuranceBatchManager bean;

    /**
     * Runs once before the class's tests, so every test uses the same bean reference held in the
     * static field.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("InsuranceBatchManagerBean", InsuranceBatchManager.class);
    }

    /**
     * Saves a new active insurance; the returned instance carries the id that reloaded() later
     * finds it by.
     */
    private static Insurance insurance() throws Exception {
        Insurance insurance = new Insurance();
        insurance.setInsuranceContractNumber("T3-INS");
        insurance.setState("Active");
        return ContainerTestSupport.crud().save(insurance, ContainerTestSupport.systemContext());
    }

    /**
     * Finds the stored row by id, so the asserts see what the bean persisted, not the in-memory
     * object passed to it.
     */
    private static Insurance reloaded(Insurance insurance) throws Exception {
        return ContainerTestSupport.crud().find(Insurance.class, insurance.getId());
    }

    @Test
    public void terminatedInsuranceIsStoredTerminatedAndFlagged() throws Exception {
        Insurance insurance = bean.terminateInsurance(insurance());

        Insurance stored = reloaded(insurance);
        assertEquals("Terminated", stored.getState());
        assertTrue(stored.getProcessingFlags().contains("INSURANCE_TERMINATED"));
    }

    @Test
    public void checkedMonitoringDateRemembersTheNextMonitoringDate() throws Exception {
        Date next = new LocalDate(2031, 3, 1).toDate();
        InsuranceMonitoring monitoring = new InsuranceMonitoring();
        monitoring.setNextMonitoringDate(next);
        Insurance insurance = insurance();
        // The saved monitoring is set only on the in-memory insurance, which is not saved again
        // before the bean receives it.
        insurance.setActualMonitoring(ContainerTestSupport.crud().save(monitoring, ContainerTestSupport.systemContext()));

        bean.checkInsuranceMonitoringDate(insurance, new Date(), null);

        Insurance stored = reloaded(insurance);
        assertEquals(next, stored.getNotificationSentMonitoringDate());
        assertTrue(stored.getProcessingFlags().contains("INSURANCE_MON_DATE_CHECKED"));
    }

    @Test
    public void expiryNoticeCountsTheRemainingDaysAndFlagsOnlyWhenANotificationWasMade() throws Exception {
        Insurance insurance = insurance();
        insurance.setDateOfValidTo(new LocalDate().plusDays(10).toDate());
        Map<String, Object> attrs = new HashMap<>();

        bean.notifyBeforeInsuranceExpire(insurance, attrs);

        // attrs.get returns an Object, so the expected int is boxed and the stored value must
        // equal an Integer 10, the days from today to dateOfValidTo.
        assertEquals(10, attrs.get("remainingDays"));
        String flags = reloaded(insurance).getProcessingFlags();
        // Passes whether the flag string is null or merely lacks the expiry flag, since this call
        // is made with an empty attribute map.
        assertFalse(flags != null && flags.contains("INSURANCE_EXPIRY_NOTIF_SENT"));
    }
}
