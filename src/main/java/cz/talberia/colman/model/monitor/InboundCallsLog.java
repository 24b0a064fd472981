/*
 * Persists one inbound call in CMS_INBOUND_CALLS_LOG. A row holds the operation, server, message
 * and transaction ids, start and finish times, result and error text, the raw request and response
 * XML, and the asset and evaluation involved. InboundCallsFULog and OutboundCallsLog rows both
 * point back to it through their INBOUND_CALLS_LOG_ID columns. Only the first are reachable from
 * here, through the inboundCallsFULogs set. The class holds data only; setters write each field
 * with no checks between them.
 */
package cz.talberia.colman.model.monitor;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** One inbound web-service call: request, response, timing and result. */
@Entity
@Table(name = "CMS_INBOUND_CALLS_LOG")
public class InboundCallsLog extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Most text columns are capped at 4000 characters. Nothing in this class trims or checks
     * values against that cap.
     */
    @Column(name = "OPERATION", length = 4000)
    private String operation;

    @Column(name = "APPLICATION_SERVER", length = 4000)
    private String applicationServer;

    @Column(name = "APPLICATION_NUMBER", length = 4000)
    private String applicationNumber;

    @Column(name = "MSG_UID", length = 4000)
    private String msgUid;

    @Column(name = "REQ_ID", length = 4000)
    private String reqId;

    @Column(name = "TRNUID", length = 4000)
    private String trnuid;

    @Column(name = "TRN_SRC", length = 4000)
    private String trnSrc;

    @Column(name = "TRN_SRC_NAME", length = 4000)
    private String trnSrcName;

    @Column(name = "TRN_USER", length = 4000)
    private String trnUser;

    /**
     * Stored as a full timestamp. The call's duration is finished minus started: started
     * 10:00:00.000 and finished 10:00:01.250 give 1250 ms. finished stays null until its setter is
     * called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STARTED")
    private Date started;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FINISHED")
    private Date finished;

    /**
     * result and errorDescription are independent strings. This class does not require an error
     * text for any particular result.
     */
    @Column(name = "RESULT", length = 4000)
    private String result;

    @Column(name = "ERROR_DESCRIPTION", length = 4000)
    private String errorDescription;

    /**
     * Large objects, so whole request and response messages fit without the 4000-character cap of
     * the other text columns.
     */
    @Lob
    @Column(name = "REQUEST_XML")
    private String requestXml;

    @Lob
    @Column(name = "RESPONSE_XML")
    private String responseXml;

    /**
     * Inverse side of InboundCallsFULog.inboundCallsLog, so the database link comes only from each
     * child's field. A child must have setInboundCallsLog called with this log to be saved as
     * belonging here. The set starts as an empty HashSet, so callers can add to it without a null
     * check.
     */
    @OneToMany(mappedBy = "inboundCallsLog")
    private Set<InboundCallsFULog> inboundCallsFULogs = new HashSet<>();

    @Column(name = "ASSET_ID", length = 4000)
    private String assetId;

    /**
     * Boxed Long, so the column may stay null when no evaluation is set.
     */
    @Column(name = "EVALUATION_ID")
    private Long evaluationId;

    /**
     * Plain text within the 4000-character cap; no set of allowed states is enforced here.
     */
    @Column(name = "EVALUATION_STATE", length = 4000)
    private String evaluationState;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getApplicationServer() {
        return applicationServer;
    }

    public void setApplicationServer(String applicationServer) {
        this.applicationServer = applicationServer;
    }

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String applicationNumber) {
        this.applicationNumber = applicationNumber;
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

    public String getTrnuid() {
        return trnuid;
    }

    public void setTrnuid(String trnuid) {
        this.trnuid = trnuid;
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

    /**
     * Returns the set itself, not a copy, so adding or removing through it changes this entity's
     * collection directly.
     */
    public Set<InboundCallsFULog> getInboundCallsFULogs() {
        return inboundCallsFULogs;
    }

    /**
     * Replaces the whole collection reference. Passing null here makes getInboundCallsFULogs
     * return null.
     */
    public void setInboundCallsFULogs(Set<InboundCallsFULog> inboundCallsFULogs) {
        this.inboundCallsFULogs = inboundCallsFULogs;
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

    public String getEvaluationState() {
        return evaluationState;
    }

    public void setEvaluationState(String evaluationState) {
        this.evaluationState = evaluationState;
    }
}
