/*
 * Logs an inbound call with an 8 043-character request and a 6 000-character response through
 * CallsLogManagerBean. It checks that both are read back unchanged, so truncation of either one
 * fails the test.
 */
package cz.talberia.colmanejb.monitor;

import static org.junit.Assert.assertEquals;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** An inbound call logged as the endpoints log it, with a request of the size real ones have. */
public class InboundCallsLogRequestTest {

    @Test
    public void longRequestAndResponseAreLoggedWhole() throws Exception {
        CallsLogManager bean = ContainerTestSupport.lookup("CallsLogManagerBean", CallsLogManager.class);
        // A 21-character opening tag, 500 repeats of a 16-character loan element (8 000) and a
        // 22-character closing tag give 8 043 characters.
        String request = "<registerCollaterals>" + StringUtils.repeat("<loan>T17</loan>", 500) + "</registerCollaterals>";
        InboundCallsLog log = bean.createInboundCallsLog("T17-MSG-1", "registerCollaterals", request);
        bean.start(log, ContainerTestSupport.systemContext());
        // 300 repeats of a 20-character status element give 6 000 characters.
        String response = StringUtils.repeat("<status>ERR</status>", 300);
        // The response is set only on the in-memory log after start, so it reaches storage only
        // through finish.
        log.setResponseXml(response);

        bean.finish(log, ContainerTestSupport.systemContext());

        InboundCallsLog stored = ContainerTestSupport.crud().find(InboundCallsLog.class, log.getId());
        assertEquals(request, stored.getRequestXml());
        assertEquals(response, stored.getResponseXml());
    }
}
