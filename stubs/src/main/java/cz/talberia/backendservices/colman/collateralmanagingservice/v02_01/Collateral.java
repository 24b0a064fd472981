package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Collateral", propOrder = {"agreementNumber", "collateralAssetIds", "effectivenessDate", "securedLoans", "signatureDate", "sourceCollateralId", "sourceSystem", "subjectOfTheLoan", "validTo", "validToForFutureReceivables"})
public class Collateral {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "collateralAssetIds")
    protected CollateralAssetIds collateralAssetIds;
    @XmlElement(name = "effectivenessDate")
    protected XMLGregorianCalendar effectivenessDate;
    @XmlElement(name = "securedLoans")
    protected SecuredLoans securedLoans;
    @XmlElement(name = "signatureDate")
    protected XMLGregorianCalendar signatureDate;
    @XmlElement(name = "sourceCollateralId")
    protected String sourceCollateralId;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;
    @XmlElement(name = "subjectOfTheLoan")
    protected Boolean subjectOfTheLoan;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;
    @XmlElement(name = "validToForFutureReceivables")
    protected XMLGregorianCalendar validToForFutureReceivables;

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public CollateralAssetIds getCollateralAssetIds() {
        return collateralAssetIds;
    }

    public void setCollateralAssetIds(CollateralAssetIds value) {
        this.collateralAssetIds = value;
    }

    public XMLGregorianCalendar getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(XMLGregorianCalendar value) {
        this.effectivenessDate = value;
    }

    public SecuredLoans getSecuredLoans() {
        return securedLoans;
    }

    public void setSecuredLoans(SecuredLoans value) {
        this.securedLoans = value;
    }

    public XMLGregorianCalendar getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(XMLGregorianCalendar value) {
        this.signatureDate = value;
    }

    public String getSourceCollateralId() {
        return sourceCollateralId;
    }

    public void setSourceCollateralId(String value) {
        this.sourceCollateralId = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }

    public Boolean isSubjectOfTheLoan() {
        return subjectOfTheLoan;
    }

    public void setSubjectOfTheLoan(Boolean value) {
        this.subjectOfTheLoan = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }

    public XMLGregorianCalendar getValidToForFutureReceivables() {
        return validToForFutureReceivables;
    }

    public void setValidToForFutureReceivables(XMLGregorianCalendar value) {
        this.validToForFutureReceivables = value;
    }
}
