package cz.talberia.colmanejb.core;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Host side of the inbound SOAP endpoints. OpenEJB's CXF support runs the handler chain of an EJB endpoint in a
 * second interceptor chain inside the bean call: when the bean throws, that chain writes the SOAP fault itself and
 * hands the outer chain a null result, which the outer chain then writes as a second envelope (HTTP 200, nil
 * response). This out interceptor stops the outer answer once the fault has been written, so the caller gets the
 * fault alone.
 */
public class FaultOnlyAnswerInterceptor extends AbstractPhaseInterceptor<Message> {

    public FaultOnlyAnswerInterceptor() {
        super(Phase.SETUP);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.getExchange().getOutFaultMessage() != null) {
            message.getInterceptorChain().abort();
        }
    }
}
