/*
 * Holds one supervision record of a real estate valuation as a JPA entity: the valuation's
 * amounts, dates, currency, method and type, the user names of the expert and the supervisor, and
 * links to an evaluation request, a non-contractual expert and a set of risks. It only stores and
 * returns values, so every setter accepts null or any value without checks. No identifier is
 * declared here, so the entity's id comes from CSDynamicBaseEntity.
 */
package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.valuation.NonContractualExpert;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class Supervision extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "APPRAISAL_METHOD")
    private String appraisalMethod;

    /**
     * The amounts are BigDecimal, so their scale is kept exactly as set. The only currency column
     * of the entity is evaluationCurrency; no amount carries a currency of its own.
     */
    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    /**
     * The Boolean wrapper lets the value be null as a third state next to true and false. Unboxing
     * getContractAppraiser() into a boolean throws NullPointerException while it is unset.
     */
    @Column(name = "CONTRACT_APPRAISER")
    private Boolean contractAppraiser;

    @Column(name = "EVALUATION_CURRENCY")
    private String evaluationCurrency;

    /**
     * TIMESTAMP keeps the time of day as well as the date. The getter returns the stored Date
     * itself, so changing the returned object changes the entity's value without a call to the
     * setter.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_FINISHED_DATE")
    private Date evaluationFinishedDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_ORDERED_DATE")
    private Date evaluationOrderedDate;

    // The accept (EvaluationRequestManagerBean.cleanEvaluationRequest) deletes the request it came with: no link stays.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EVALUATION_REQUEST_ID", foreignKey = @ForeignKey(name = "FK_SUPERVISION_EVALUATION_REQUEST",
            foreignKeyDefinition = "FOREIGN KEY (EVALUATION_REQUEST_ID) REFERENCES EvaluationRequest ON DELETE SET NULL"))
    private EvaluationRequest evaluationRequest;

    @Column(name = "EVALUATION_TYPE")
    private String evaluationType;

    @Column(name = "EXPERT_USER_NAME")
    private String expertUserName;

    @Column(name = "FUTURE_STANDARD_PRICE")
    private BigDecimal futureStandardPrice;

    /**
     * Only the number is stored; the shown code gives no unit for the period.
     */
    @Column(name = "LIQUIDATION_PERIOD")
    private BigDecimal liquidationPeriod;

    /**
     * Lazy loading means the expert is fetched on first access, which needs an open persistence
     * context. This link is stored apart from expertUserName, and neither is derived from the
     * other.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NON_CONTRACTUAL_EXPERT_ID")
    private NonContractualExpert nonContractualExpert;

    @Column(name = "ORIGINAL_PRICE")
    private BigDecimal originalPrice;

    @Column(name = "REPRODUCTIVE_PRICE")
    private BigDecimal reproductivePrice;

    /**
     * This is the inverse side: the foreign key belongs to Risk.supervision. Adding a Risk to this
     * set writes nothing unless that Risk's own supervision is set too. The set starts empty,
     * never null.
     */
    @OneToMany(mappedBy = "supervision")
    private Set<Risk> risks = new HashSet<>();

    @Column(name = "SUPERVISOR_USER_NAME")
    private String supervisorUserName;

    public String getAppraisalMethod() {
        return appraisalMethod;
    }

    public void setAppraisalMethod(String appraisalMethod) {
        this.appraisalMethod = appraisalMethod;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public Boolean getContractAppraiser() {
        return contractAppraiser;
    }

    public void setContractAppraiser(Boolean contractAppraiser) {
        this.contractAppraiser = contractAppraiser;
    }

    public String getEvaluationCurrency() {
        return evaluationCurrency;
    }

    public void setEvaluationCurrency(String evaluationCurrency) {
        this.evaluationCurrency = evaluationCurrency;
    }

    public Date getEvaluationFinishedDate() {
        return evaluationFinishedDate;
    }

    public void setEvaluationFinishedDate(Date evaluationFinishedDate) {
        this.evaluationFinishedDate = evaluationFinishedDate;
    }

    public Date getEvaluationOrderedDate() {
        return evaluationOrderedDate;
    }

    public void setEvaluationOrderedDate(Date evaluationOrderedDate) {
        this.evaluationOrderedDate = evaluationOrderedDate;
    }

    public EvaluationRequest getEvaluationRequest() {
        return evaluationRequest;
    }

    public void setEvaluationRequest(EvaluationRequest evaluationRequest) {
        this.evaluationRequest = evaluationRequest;
    }

    public String getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(String evaluationType) {
        this.evaluationType = evaluationType;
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

    public BigDecimal getLiquidationPeriod() {
        return liquidationPeriod;
    }

    public void setLiquidationPeriod(BigDecimal liquidationPeriod) {
        this.liquidationPeriod = liquidationPeriod;
    }

    public NonContractualExpert getNonContractualExpert() {
        return nonContractualExpert;
    }

    public void setNonContractualExpert(NonContractualExpert nonContractualExpert) {
        this.nonContractualExpert = nonContractualExpert;
    }

    public BigDecimal getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(BigDecimal originalPrice) {
        this.originalPrice = originalPrice;
    }

    public BigDecimal getReproductivePrice() {
        return reproductivePrice;
    }

    public void setReproductivePrice(BigDecimal reproductivePrice) {
        this.reproductivePrice = reproductivePrice;
    }

    /**
     * Returns the live set, not a copy, so changes made by callers act on the entity's collection.
     */
    public Set<Risk> getRisks() {
        return risks;
    }

    /**
     * Replaces the whole set; passing null makes getRisks() return null.
     */
    public void setRisks(Set<Risk> risks) {
        this.risks = risks;
    }

    public String getSupervisorUserName() {
        return supervisorUserName;
    }

    public void setSupervisorUserName(String supervisorUserName) {
        this.supervisorUserName = supervisorUserName;
    }
}
