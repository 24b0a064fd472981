package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.NonContractualExpert;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class RealEstateEvaluation extends cz.talberia.colman.model.valuation.Evaluation {

    private static final long serialVersionUID = 1L;

    public enum State {
        ACTIVE("active"), INACTIVE("inactive");

        private final String text;

        State(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private BigDecimal annualRentalIncomeCZK;

    @ManyToOne(fetch = FetchType.LAZY)
    private FunctionalUnit collateralAssetToAct;

    private BigDecimal evaluationId;

    private String evaluationUniqueCode;

    private String expertId;

    private String expertUserName;

    private BigDecimal futureStandardPrice;

    private Long liquidationPeriod;

    @ManyToOne(fetch = FetchType.LAZY)
    private NonContractualExpert nonContractualExpert;

    private BigDecimal previousAnnualRentalIncomeCZK;

    private BigDecimal reproductivePrice;

    private String supervisorUserName;

    public BigDecimal getAnnualRentalIncomeCZK() {
        return annualRentalIncomeCZK;
    }

    public void setAnnualRentalIncomeCZK(BigDecimal annualRentalIncomeCZK) {
        this.annualRentalIncomeCZK = annualRentalIncomeCZK;
    }

    public FunctionalUnit getCollateralAssetToAct() {
        return collateralAssetToAct;
    }

    public void setCollateralAssetToAct(FunctionalUnit collateralAssetToAct) {
        this.collateralAssetToAct = collateralAssetToAct;
    }

    public BigDecimal getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(BigDecimal evaluationId) {
        this.evaluationId = evaluationId;
    }

    public String getEvaluationUniqueCode() {
        return evaluationUniqueCode;
    }

    public void setEvaluationUniqueCode(String evaluationUniqueCode) {
        this.evaluationUniqueCode = evaluationUniqueCode;
    }

    public String getExpertId() {
        return expertId;
    }

    public void setExpertId(String expertId) {
        this.expertId = expertId;
    }

    public String getExpertUserName() {
        return expertUserName;
    }

    public void setExpertUserName(String expertUserName) {
        this.expertUserName = expertUserName;
    }

    public BigDecimal getFutureStandardPrice() {
        return futureStandardPrice;
    }

    public void setFutureStandardPrice(BigDecimal futureStandardPrice) {
        this.futureStandardPrice = futureStandardPrice;
    }

    public Long getLiquidationPeriod() {
        return liquidationPeriod;
    }

    public void setLiquidationPeriod(Long liquidationPeriod) {
        this.liquidationPeriod = liquidationPeriod;
    }

    public NonContractualExpert getNonContractualExpert() {
        return nonContractualExpert;
    }

    public void setNonContractualExpert(NonContractualExpert nonContractualExpert) {
        this.nonContractualExpert = nonContractualExpert;
    }

    public BigDecimal getPreviousAnnualRentalIncomeCZK() {
        return previousAnnualRentalIncomeCZK;
    }

    public void setPreviousAnnualRentalIncomeCZK(BigDecimal previousAnnualRentalIncomeCZK) {
        this.previousAnnualRentalIncomeCZK = previousAnnualRentalIncomeCZK;
    }

    public BigDecimal getReproductivePrice() {
        return reproductivePrice;
    }

    public void setReproductivePrice(BigDecimal reproductivePrice) {
        this.reproductivePrice = reproductivePrice;
    }

    public String getSupervisorUserName() {
        return supervisorUserName;
    }

    public void setSupervisorUserName(String supervisorUserName) {
        this.supervisorUserName = supervisorUserName;
    }
}
