/*
 * Local EJB business interface for call logs of three kinds: inbound, inbound FU and outbound.
 * Each kind has a create method, plus start and finish overloads that take a log of that kind and
 * the execution context.
 */
package cz.talberia.colmanapi.monitor;

import cz.talberia.colman.model.monitor.InboundCallsFULog;
import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colman.model.monitor.OutboundCallsLog;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CallsLogManagerBean}.
 */
@Local
public interface CallsLogManager {

    InboundCallsLog createInboundCallsLog(String msgUid, String operation, String requestXml);

    /**
     * Unlike the other two create methods, it takes no message uid, operation or request XML.
     */
    InboundCallsFULog createInboundCallsFULog();

    OutboundCallsLog createOutboundCallsLog(String msgUid, String operation, String requestXml);

    /**
     * start and finish are overloaded by log type, so Java picks the overload from the argument's
     * declared type at compile time.
     */
    void start(InboundCallsLog inboundCallsLog, MethodExecutionContext executionContext);

    void start(InboundCallsFULog inboundCallsLog, MethodExecutionContext executionContext);

    void start(OutboundCallsLog outboundCallsLog, MethodExecutionContext executionContext);

    void finish(InboundCallsLog inboundCallsLog, MethodExecutionContext executionContext);

    void finish(InboundCallsFULog inboundCallsLog, MethodExecutionContext executionContext);

    void finish(OutboundCallsLog outboundCallsLog, MethodExecutionContext executionContext);
}
