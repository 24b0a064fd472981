package cz.talberia.colman.model.valuation.realestatevaluation;

import java.util.Date;
import javax.persistence.*;

@Entity
public class RevStage extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String assetId;

    private String errorDescription;

    private Long evaluationId;

    private String evaluationState;

    @Temporal(TemporalType.TIMESTAMP)
    private Date finished;

    private String reqId;

    private String responseXml;

    @Column(name = "RESULT_")
    private String result;

    @Temporal(TemporalType.TIMESTAMP)
    private Date started;

    @Column(name = "STATUS_")
    private Boolean status;

    private Long trnuid;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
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

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getResponseXml() {
        return responseXml;
    }

    public void setResponseXml(String responseXml) {
        this.responseXml = responseXml;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getTrnuid() {
        return trnuid;
    }

    public void setTrnuid(Long trnuid) {
        this.trnuid = trnuid;
    }
}
