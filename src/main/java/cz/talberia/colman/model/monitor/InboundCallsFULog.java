/*
 * Persists, in CMS_INBOUND_CALLS_FU_LOG, one child row of an inbound call log, holding an
 * application number, asset ids, an evaluation id and collateral code and form. Each row points to
 * its parent InboundCallsLog through INBOUND_CALLS_LOG_ID. The parent's inboundCallsFULogs set is
 * the inverse side, so this field is what the database join follows. The class holds data only and
 * callers fill it with setters.
 */
package cz.talberia.colman.model.monitor;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A functional unit touched by an inbound call. */
@Entity
@Table(name = "CMS_INBOUND_CALLS_FU_LOG")
public class InboundCallsFULog extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the link: the parent's set is mapped by this field. Adding a row to that set
     * without setting this field saves no link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INBOUND_CALLS_LOG_ID")
    private InboundCallsLog inboundCallsLog;

    /**
     * The text columns allow 4000 characters. Nothing in this class checks values against that
     * limit.
     */
    @Column(name = "APPLICATION_NUMBER", length = 4000)
    private String applicationNumber;

    @Column(name = "SOURCE_ASSET_ID", length = 4000)
    private String sourceAssetId;

    /**
     * Boxed Long, so the column may stay null, unlike the primitive newFormatFromRev.
     */
    @Column(name = "EVALUATION_ID")
    private Long evaluationId;

    @Column(name = "ASSET_ID", length = 4000)
    private String assetId;

    @Column(name = "COLLATERAL_CODE", length = 4000)
    private String collateralCode;

    @Column(name = "COLLATERAL_FORM", length = 4000)
    private String collateralForm;

    /**
     * Primitive boolean: it is false when never set, and it cannot hold a NULL read from the
     * column.
     */
    @Column(name = "NEW_FORMAT_FROM_REV")
    private boolean newFormatFromRev;

    public InboundCallsLog getInboundCallsLog() {
        return inboundCallsLog;
    }

    public void setInboundCallsLog(InboundCallsLog inboundCallsLog) {
        this.inboundCallsLog = inboundCallsLog;
    }

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String applicationNumber) {
        this.applicationNumber = applicationNumber;
    }

    public String getSourceAssetId() {
        return sourceAssetId;
    }

    public void setSourceAssetId(String sourceAssetId) {
        this.sourceAssetId = sourceAssetId;
    }

    public Long getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(Long evaluationId) {
        this.evaluationId = evaluationId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }

    public boolean isNewFormatFromRev() {
        return newFormatFromRev;
    }

    public void setNewFormatFromRev(boolean newFormatFromRev) {
        this.newFormatFromRev = newFormatFromRev;
    }
}
