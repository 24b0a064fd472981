/*
 * Follows an inbound call log through CallsLogManagerBean. The log is created with message id,
 * operation and request, stored with a start stamp by start, and stamped finished by finish. Each
 * step is checked on a copy read back through the CRUD manager, so the assertions test the stored
 * state.
 */
package cz.talberia.colmanejb.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CallsLogManagerBeanTest {

    @Test
    public void inboundCallIsLoggedWhenStartedAndStampedWhenFinished() throws Exception {
        CallsLogManager bean = ContainerTestSupport.lookup("CallsLogManagerBean", CallsLogManager.class);
        InboundCallsLog log = bean.createInboundCallsLog("T1-MSG-1", "registerCollaterals", "<request/>");

        bean.start(log, ContainerTestSupport.systemContext());
        InboundCallsLog started = ContainerTestSupport.crud().find(InboundCallsLog.class, log.getId());
        assertEquals("registerCollaterals", started.getOperation());
        assertEquals("<request/>", started.getRequestXml());
        assertNotNull(started.getStarted());
        // Right after start the finish stamp is still empty. Only finish below sets it, and finish
        // is given the reloaded instance.
        assertNull(started.getFinished());

        bean.finish(started, ContainerTestSupport.systemContext());
        assertNotNull(ContainerTestSupport.crud().find(InboundCallsLog.class, log.getId()).getFinished());
    }
}
