package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateLoan", propOrder = {"evidenceNumber", "flexibleOverdraft", "includeInCollateralSheet", "includeInProposedModel", "loanCurrency", "logicalProductCode", "mplParent", "riskValue", "shortName", "sourceSystem"})
public class UpdateLoan {

    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "flexibleOverdraft")
    protected Boolean flexibleOverdraft;
    @XmlElement(name = "includeInCollateralSheet")
    protected Boolean includeInCollateralSheet;
    @XmlElement(name = "includeInProposedModel")
    protected Boolean includeInProposedModel;
    @XmlElement(name = "loanCurrency")
    protected String loanCurrency;
    @XmlElement(name = "logicalProductCode")
    protected String logicalProductCode;
    @XmlElement(name = "mplParent")
    protected MplParent mplParent;
    @XmlElement(name = "riskValue")
    protected BigDecimal riskValue;
    @XmlElement(name = "shortName")
    protected String shortName;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String value) {
        this.evidenceNumber = value;
    }

    public Boolean isFlexibleOverdraft() {
        return flexibleOverdraft;
    }

    public void setFlexibleOverdraft(Boolean value) {
        this.flexibleOverdraft = value;
    }

    public Boolean isIncludeInCollateralSheet() {
        return includeInCollateralSheet;
    }

    public void setIncludeInCollateralSheet(Boolean value) {
        this.includeInCollateralSheet = value;
    }

    public Boolean isIncludeInProposedModel() {
        return includeInProposedModel;
    }

    public void setIncludeInProposedModel(Boolean value) {
        this.includeInProposedModel = value;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public void setLoanCurrency(String value) {
        this.loanCurrency = value;
    }

    public String getLogicalProductCode() {
        return logicalProductCode;
    }

    public void setLogicalProductCode(String value) {
        this.logicalProductCode = value;
    }

    public MplParent getMplParent() {
        return mplParent;
    }

    public void setMplParent(MplParent value) {
        this.mplParent = value;
    }

    public BigDecimal getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(BigDecimal value) {
        this.riskValue = value;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }
}
