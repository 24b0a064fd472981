package cz.talberia.colman.model.collateralsandassets;

import java.util.Date;
import javax.persistence.*;

@MappedSuperclass
public abstract class OtherAgreementGen extends cz.talberia.colman.model.AbstractCollateral {

    private static final long serialVersionUID = 1L;

    private String agreementNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    private Collateral collateral;

    @Temporal(TemporalType.TIMESTAMP)
    private Date extRegistrationFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lienCreatedInfoDate;

    private String pledgeRegistrarEntryNo;

    @Temporal(TemporalType.TIMESTAMP)
    private Date sealDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date signedDate;

    private String sourceID;

    private String sourceSystemID;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validToBeforeTermination;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validToFutureReceivables;

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public Date getExtRegistrationFrom() {
        return extRegistrationFrom;
    }

    public void setExtRegistrationFrom(Date extRegistrationFrom) {
        this.extRegistrationFrom = extRegistrationFrom;
    }

    public Date getLienCreatedInfoDate() {
        return lienCreatedInfoDate;
    }

    public void setLienCreatedInfoDate(Date lienCreatedInfoDate) {
        this.lienCreatedInfoDate = lienCreatedInfoDate;
    }

    public String getPledgeRegistrarEntryNo() {
        return pledgeRegistrarEntryNo;
    }

    public void setPledgeRegistrarEntryNo(String pledgeRegistrarEntryNo) {
        this.pledgeRegistrarEntryNo = pledgeRegistrarEntryNo;
    }

    public Date getSealDate() {
        return sealDate;
    }

    public void setSealDate(Date sealDate) {
        this.sealDate = sealDate;
    }

    public Date getSignedDate() {
        return signedDate;
    }

    public void setSignedDate(Date signedDate) {
        this.signedDate = signedDate;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public String getSourceSystemID() {
        return sourceSystemID;
    }

    public void setSourceSystemID(String sourceSystemID) {
        this.sourceSystemID = sourceSystemID;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Date getValidToBeforeTermination() {
        return validToBeforeTermination;
    }

    public void setValidToBeforeTermination(Date validToBeforeTermination) {
        this.validToBeforeTermination = validToBeforeTermination;
    }

    public Date getValidToFutureReceivables() {
        return validToFutureReceivables;
    }

    public void setValidToFutureReceivables(Date validToFutureReceivables) {
        this.validToFutureReceivables = validToFutureReceivables;
    }
}
