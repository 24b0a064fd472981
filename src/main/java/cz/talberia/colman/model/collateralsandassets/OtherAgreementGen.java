/*
 * Holds the mapped columns of an agreement-type collateral record as a JPA mapped superclass, so
 * the fields become columns of each concrete subclass entity such as OtherAgreement rather than of
 * a table of their own. It extends AbstractCollateral, so a subclass also inherits whatever that
 * class maps. The type is a plain data holder: each accessor reads or writes one field with no
 * checks, defaults or derived values, so nulls and any ordering of the dates are accepted as
 * given.
 */
package cz.talberia.colman.model.collateralsandassets;

import cz.talberia.colman.model.AbstractCollateral;
import java.util.Date;
import javax.persistence.*;

@MappedSuperclass
public abstract class OtherAgreementGen extends AbstractCollateral {

    private static final long serialVersionUID = 1L;

    @Column(name = "AGREEMENT_NUMBER")
    private String agreementNumber;

    /**
     * Lazy many-to-one on COLLATERAL_ID: the linked Collateral is loaded only when first accessed,
     * so reading it after the persistence context has closed may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    /**
     * The TIMESTAMP temporal type keeps the time of day as well as the date, so any comparison
     * against this or the other date columns here includes hours and minutes.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EXT_REGISTRATION_FROM")
    private Date extRegistrationFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LIEN_CREATED_INFO_DATE")
    private Date lienCreatedInfoDate;

    @Column(name = "PLEDGE_REGISTRAR_ENTRY_NO")
    private String pledgeRegistrarEntryNo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SEAL_DATE")
    private Date sealDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SIGNED_DATE")
    private Date signedDate;

    /**
     * Two separate string columns; nothing here requires that a source ID comes with a source
     * system ID, and either may be null.
     */
    @Column(name = "SOURCE_ID")
    private String sourceID;

    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_FROM")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    /**
     * Kept in its own column beside VALID_TO and VALID_TO_FUTURE_RECEIVABLES, so setting one of
     * these end dates leaves the other two as they were.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO_BEFORE_TERMINATION")
    private Date validToBeforeTermination;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO_FUTURE_RECEIVABLES")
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
