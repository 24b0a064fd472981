/*
 * Persists one outbound call in CMS_OUTBOUND_CALLS_LOG. A row holds operation and action, server,
 * asset and evaluation, message and transaction ids, start and finish times, result, error text
 * and the raw request and response XML. A row may point to an InboundCallsLog through
 * INBOUND_CALLS_LOG_ID. The inbound log has no collection back to these rows, so they are found by
 * querying this table. The class holds data only and is filled by setters.
 */
package cz.talberia.colman.model.monitor;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** One outbound web-service call. */
@Entity
@Table(name = "CMS_OUTBOUND_CALLS_LOG")
public class OutboundCallsLog extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Nullable many-to-one to the inbound log, fetched lazily. When left null, the row is linked
     * to no inbound call.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INBOUND_CALLS_LOG_ID")
    private InboundCallsLog inboundCallsLog;

    /**
     * Text columns here are capped at 4000 characters, and this class does not check them.
     */
    @Column(name = "OPERATION", length = 4000)
    private String operation;

    @Column(name = "ACTION", length = 4000)
    private String action;

    @Column(name = "APPLICATION_SERVER", length = 4000)
    private String applicationServer;

    @Column(name = "ASSET_ID", length = 4000)
    private String assetId;

    /**
     * Boxed Long, so it may be left null.
     */
    @Column(name = "EVALUATION_ID")
    private Long evaluationId;

    @Column(name = "MSG_UID", length = 4000)
    private String msgUid;

    @Column(name = "REQ_ID", length = 4000)
    private String reqId;

    @Column(name = "TRN_SRC", length = 4000)
    private String trnSrc;

    @Column(name = "TRN_SRC_NAME", length = 4000)
    private String trnSrcName;

    @Column(name = "TRN_USER", length = 4000)
    private String trnUser;

    /**
     * Full timestamps. Started 12:00:00.000 and finished 12:00:02.500 mean the call took 2500 ms;
     * finished is null until it is set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STARTED")
    private Date started;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FINISHED")
    private Date finished;

    @Column(name = "RESULT", length = 4000)
    private String result;

    @Column(name = "ERROR_DESCRIPTION", length = 4000)
    private String errorDescription;

    /**
     * Primitive, so it is false unless set and cannot hold a NULL read from the column.
     * InboundCallsFULog has the same flag.
     */
    @Column(name = "NEW_FORMAT_FROM_REV")
    private boolean newFormatFromRev;

    /**
     * Large objects, free of the 4000-character cap, so whole messages fit.
     */
    @Lob
    @Column(name = "REQUEST_XML")
    private String requestXml;

    @Lob
    @Column(name = "RESPONSE_XML")
    private String responseXml;

    public InboundCallsLog getInboundCallsLog() {
        return inboundCallsLog;
    }

    public void setInboundCallsLog(InboundCallsLog inboundCallsLog) {
        this.inboundCallsLog = inboundCallsLog;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getApplicationServer() {
        return applicationServer;
    }

    public void setApplicationServer(String applicationServer) {
        this.applicationServer = applicationServer;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public Long getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(Long evaluationId) {
        this.evaluationId = evaluationId;
    }

    public String getMsgUid() {
        return msgUid;
    }

    public void setMsgUid(String msgUid) {
        this.msgUid = msgUid;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getTrnSrc() {
        return trnSrc;
    }

    public void setTrnSrc(String trnSrc) {
        this.trnSrc = trnSrc;
    }

    public String getTrnSrcName() {
        return trnSrcName;
    }

    public void setTrnSrcName(String trnSrcName) {
        this.trnSrcName = trnSrcName;
    }

    public String getTrnUser() {
        return trnUser;
    }

    public void setTrnUser(String trnUser) {
        this.trnUser = trnUser;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public boolean isNewFormatFromRev() {
        return newFormatFromRev;
    }

    public void setNewFormatFromRev(boolean newFormatFromRev) {
        this.newFormatFromRev = newFormatFromRev;
    }

    public String getRequestXml() {
        return requestXml;
    }

    public void setRequestXml(String requestXml) {
        this.requestXml = requestXml;
    }

    public String getResponseXml() {
        return responseXml;
    }

    public void setResponseXml(String responseXml) {
        this.responseXml = responseXml;
    }
}
