/*
 * Extends Evaluation with real-estate figures: current and previous annual rental income, future
 * standard and reproductive prices, the external evaluation id and unique code, expert and
 * supervisor user names, and an optional link to a NonContractualExpert. State offers two values,
 * each with a lowercase text and a capitalized display form.
 */
package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.NonContractualExpert;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class RealEstateEvaluation extends Evaluation {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant has two texts: getText gives "inactive", while toString builds "Inactive" from
     * the first letter of name() and the lowercased rest.
     */
    public enum State {
        ACTIVE("active"), INACTIVE("inactive");

        private final String text;

        State(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            // For INACTIVE, charAt(0) is 'I' and substring(1) "NACTIVE" lowercases to "nactive",
            // giving "Inactive"; State.valueOf still needs "INACTIVE".
            return name().charAt(0) + name().substring(1).toLowerCase();
        }
    }

    /**
     * Current value only. The previous one sits in PREVIOUS_ANNUAL_RENTAL_INCOME_CZK, and nothing
     * here shifts one into the other.
     */
    @Column(name = "ANNUAL_RENTAL_INCOME_CZK")
    private BigDecimal annualRentalIncomeCZK;

    // The valuation system's id, a whole number: its pushes find the valuation by its digits.
    @Column(name = "EVALUATION_ID", precision = 19, scale = 0)
    private BigDecimal evaluationId;

    @Column(name = "EVALUATION_UNIQUE_CODE")
    private String evaluationUniqueCode;

    @Column(name = "EXPERT_ID")
    private String expertId;

    @Column(name = "EXPERT_USER_NAME")
    private String expertUserName;

    @Column(name = "FUTURE_STANDARD_PRICE")
    private BigDecimal futureStandardPrice;

    /**
     * Lazy owning link on NON_CONTRACTUAL_EXPERT_ID. NonContractualExpert has its own key back to
     * an evaluation, and setting one side leaves the other unchanged.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NON_CONTRACTUAL_EXPERT_ID")
    private NonContractualExpert nonContractualExpert;

    @Column(name = "PREVIOUS_ANNUAL_RENTAL_INCOME_CZK")
    private BigDecimal previousAnnualRentalIncomeCZK;

    @Column(name = "REPRODUCTIVE_PRICE")
    private BigDecimal reproductivePrice;

    /**
     * The supervisor and the expert are kept as user-name strings rather than entity links, so no
     * foreign key checks them.
     */
    @Column(name = "SUPERVISOR_USER_NAME")
    private String supervisorUserName;

    public BigDecimal getAnnualRentalIncomeCZK() {
        return annualRentalIncomeCZK;
    }

    public void setAnnualRentalIncomeCZK(BigDecimal annualRentalIncomeCZK) {
        this.annualRentalIncomeCZK = annualRentalIncomeCZK;
    }

    /**
     * BigDecimal.equals also compares scale, so 5 and 5.0 differ while compareTo treats them as
     * equal. A 19-digit value can exceed Long.MAX_VALUE (9223372036854775807), and longValueExact
     * throws ArithmeticException for such a value.
     */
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
