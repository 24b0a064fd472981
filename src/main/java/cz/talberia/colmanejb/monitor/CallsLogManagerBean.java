package cz.talberia.colmanejb.monitor;

import cz.talberia.colman.model.monitor.InboundCallsFULog;
import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colman.model.monitor.OutboundCallsLog;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * EJB implementation for CallsLogManager
 * 
 */
@Stateless
public class CallsLogManagerBean extends AbstractManager implements CallsLogManager {

    /**
     * Create instance of InboundCallsLog. Needs completition before start method is called
     * @param msgUid
     * @param operation
     * @param requestXml
     * @return 
     */    
    @Override
    public InboundCallsLog createInboundCallsLog(String msgUid, String operation, String requestXml) {
        // Builds an unsaved entity. Nothing is persisted until start is called with it.
        InboundCallsLog result = new InboundCallsLog();
        EntityUtil.setBaseFields(result);
        // Reads the server host name from the "jboss.host.name" system property. If the property
        // is not set, this is null.
        result.setApplicationServer(System.getProperties().getProperty("jboss.host.name"));
        result.setMsgUid(msgUid);
        result.setOperation(operation);
        result.setRequestXml(requestXml);
        return result;
    }

    /**
     * Create instance of InboundCallsFULog. Needs completition before any start or finish method is called
     * @return 
     */
    @Override
    public InboundCallsFULog createInboundCallsFULog() {
        InboundCallsFULog result = new InboundCallsFULog();
        EntityUtil.setBaseFields(result);
        return result;
    }
    
    /**
     * Create instance of OutboundCallsLog. Needs completition before start method is called
     * @param msgUid
     * @param operation
     * @param requestXml
     * @return 
     */
    @Override
    public OutboundCallsLog createOutboundCallsLog(String msgUid, String operation, String requestXml) {
        OutboundCallsLog result = new OutboundCallsLog();
        EntityUtil.setBaseFields(result);
        result.setApplicationServer(System.getProperties().getProperty("jboss.host.name"));
        result.setMsgUid(msgUid);
        result.setOperation(operation);
        result.setRequestXml(requestXml);
        return result;
    }
    
    /**
     * Storing the inbound call log with current started time
     * @param inboundCallsLog
     * @param executionContext 
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void start(InboundCallsLog inboundCallsLog, MethodExecutionContext executionContext) {
        // The timestamp is taken before saving, so the stored row always has a start time.
        // REQUIRES_NEW commits the row in its own transaction, so a rollback in the calling
        // transaction does not remove it.
        inboundCallsLog.setStarted(new Date());
        save(inboundCallsLog, executionContext);
    }

    /**
     * Storing the inbound call FU log
     * @param inboundCallsLog
     * @param executionContext 
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void start(InboundCallsFULog inboundCallsLog, MethodExecutionContext executionContext) {
        // Unlike the other start methods, this sets no timestamp. The caller must fill every field
        // before calling it.
        save(inboundCallsLog, executionContext);
    }
        
    /**
     * Storing the outbound call log with current started time
     * @param outboundCallsLog
     * @param executionContext 
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void start(OutboundCallsLog outboundCallsLog, MethodExecutionContext executionContext) {
        // Same as the inbound start: the start time is stamped first, and the row is committed in
        // its own transaction.
        outboundCallsLog.setStarted(new Date());
        save(outboundCallsLog, executionContext);
    }
    
    
    /**
     * Updating inbound call log with current finished time
     * @param inboundCallsLog
     * @param executionContext 
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void finish(InboundCallsLog inboundCallsLog, MethodExecutionContext executionContext) {
        // This saves the same entity again with the end time. It runs in a separate transaction,
        // so the finish is recorded even when the caller's work fails.
        inboundCallsLog.setFinished(new Date());        
        save(inboundCallsLog, executionContext);
    }

    /**
     * Updating inbound FU call log
     * @param inboundCallsLog
     * @param executionContext 
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void finish(InboundCallsFULog inboundCallsLog, MethodExecutionContext executionContext) {
        // Saves the entity as it is. No finish time exists for this type.
        save(inboundCallsLog, executionContext);
    }
    
    /**
     * Updating outbound call log with current finished time
     * @param outboundCallsLog
     * @param executionContext 
     */    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void finish(OutboundCallsLog outboundCallsLog, MethodExecutionContext executionContext) {
        // The end time is stamped and the row is committed independently of the caller.
        outboundCallsLog.setFinished(new Date());
        save(outboundCallsLog, executionContext);
    }    
}
