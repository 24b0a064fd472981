/*
 * Detached copy of a loan held in a model, with amounts, identifiers, an aggregated-attributes XML
 * string and overdraft validity dates. The fields marked ManuallySet are the actual allocation
 * result and the main debtor cluid and description; they are filled apart from the copied values.
 * The copy is always a BasicLoanDTO, so the class of the source loan is recovered by comparing the
 * stored descriptor id with CSCollateralModuleConstant.getDescriptorId.
 */
package cz.talberia.colman.model.dto;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import java.math.BigDecimal;
import java.util.Date;

public class BasicLoanDTO extends AttachableToModelDTO {

    private static final long serialVersionUID = 1L;

    /**
     * Copy of the loan's current allocation result; null until assigned.
     */
    @ManuallySet
    private LoanAllocationResultDTO actualResult;

    /**
     * Raw XML text carried as is; nothing in this class parses it.
     */
    private String aggregatedAttributesXml;

    private String currency;

    private BigDecimal currentLimit;

    private String loanAgreementNumber;

    private String loanName;

    private String loanNumber;

    private String logicalProductCode;

    /**
     * Hand-filled like actualResult; a copy can carry the loan values before these are set.
     */
    @ManuallySet
    private String mainDebtorCluid;

    @ManuallySet
    private String mainDebtorDescription;

    /**
     * Overdraft validity as two independent dates; their order is not checked.
     */
    private Date ovdValidFrom;

    private Date ovdValidTo;

    /**
     * Nullable BigDecimal whose scale is kept as given; its currency is the currency field.
     */
    private BigDecimal riskValue;

    /** True when the copied loan was of the given class (the copy keeps its descriptor id). */
    public boolean instanceOf(Class<?> clazz) {
        // The call runs equals on the class side, so a copy whose descriptor id is null returns
        // false.
        return CSCollateralModuleConstant.getDescriptorId(clazz).equals(getBusinessEntityDescriptorId());
    }

    public LoanAllocationResultDTO getActualResult() {
        return actualResult;
    }

    public void setActualResult(LoanAllocationResultDTO actualResult) {
        this.actualResult = actualResult;
    }

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getCurrentLimit() {
        return currentLimit;
    }

    public void setCurrentLimit(BigDecimal currentLimit) {
        this.currentLimit = currentLimit;
    }

    public String getLoanAgreementNumber() {
        return loanAgreementNumber;
    }

    public void setLoanAgreementNumber(String loanAgreementNumber) {
        this.loanAgreementNumber = loanAgreementNumber;
    }

    public String getLoanName() {
        return loanName;
    }

    public void setLoanName(String loanName) {
        this.loanName = loanName;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public String getLogicalProductCode() {
        return logicalProductCode;
    }

    public void setLogicalProductCode(String logicalProductCode) {
        this.logicalProductCode = logicalProductCode;
    }

    public String getMainDebtorCluid() {
        return mainDebtorCluid;
    }

    public void setMainDebtorCluid(String mainDebtorCluid) {
        this.mainDebtorCluid = mainDebtorCluid;
    }

    public String getMainDebtorDescription() {
        return mainDebtorDescription;
    }

    public void setMainDebtorDescription(String mainDebtorDescription) {
        this.mainDebtorDescription = mainDebtorDescription;
    }

    public Date getOvdValidFrom() {
        return ovdValidFrom;
    }

    public void setOvdValidFrom(Date ovdValidFrom) {
        this.ovdValidFrom = ovdValidFrom;
    }

    public Date getOvdValidTo() {
        return ovdValidTo;
    }

    public void setOvdValidTo(Date ovdValidTo) {
        this.ovdValidTo = ovdValidTo;
    }

    public BigDecimal getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(BigDecimal riskValue) {
        this.riskValue = riskValue;
    }
}
