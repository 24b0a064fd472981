package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.valuation.NonContractualExpert;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class Supervision extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String appraisalMethod;

    private BigDecimal baseValue;

    private String contractAppraiser;

    private String evaluationCurrency;

    @Temporal(TemporalType.TIMESTAMP)
    private Date evaluationFinishedDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date evaluationOrderedDate;

    @ManyToOne(fetch = FetchType.LAZY)
    private EvaluationRequest evaluationRequest;

    private String evaluationType;

    private String expertUserName;

    private BigDecimal futureStandardPrice;

    private Long liquidationPeriod;

    @ManyToOne(fetch = FetchType.LAZY)
    private NonContractualExpert nonContractualExpert;

    private BigDecimal originalPrice;

    private BigDecimal reproductivePrice;

    @OneToMany(mappedBy = "supervision")
    private Set<Risk> risks = new HashSet<>();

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

    public String getContractAppraiser() {
        return contractAppraiser;
    }

    public void setContractAppraiser(String contractAppraiser) {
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

    public Set<Risk> getRisks() {
        return risks;
    }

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
