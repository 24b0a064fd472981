/*
 * Stages one exchange record for an evaluation: asset, evaluation and request ids, a transaction
 * number, state, status and result strings, start and finish timestamps, an error text and the raw
 * response XML. It declares no entity links, so rows relate to other records only through these
 * ids.
 */
package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
public class RevStage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ASSET_ID")
    private String assetId;

    /**
     * The declared length of 4000 sizes the generated column, so error text longer than that, or
     * response XML longer than that, does not fit unless it is cut before saving.
     */
    @Column(name = "ERROR_DESCRIPTION", length = 4000)
    private String errorDescription;

    /**
     * Long here, so matching a RealEstateEvaluation, whose id is a BigDecimal, needs
     * BigDecimal.valueOf(evaluationId) or a conversion the other way.
     */
    @Column(name = "EVALUATION_ID")
    private Long evaluationId;

    @Column(name = "EVALUATION_STATE")
    private String evaluationState;

    /**
     * TIMESTAMP keeps the time of day. A row with started set and finished still null has no
     * recorded end.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FINISHED")
    private Date finished;

    @Column(name = "REQ_ID")
    private String reqId;

    @Column(name = "RESPONSE_XML", length = 4000)
    private String responseXml;

    @Column(name = "RESULT_")
    private String result;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STARTED")
    private Date started;

    @Column(name = "STATUS_")
    private String status;

    @Column(name = "TRNUID")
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

    /**
     * Returns the stored Date object itself, so changing it changes the entity without going
     * through setFinished.
     */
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getTrnuid() {
        return trnuid;
    }

    public void setTrnuid(Long trnuid) {
        this.trnuid = trnuid;
    }
}
