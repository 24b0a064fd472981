/*
 * Maps one monitoring check of an insurance: dates, period, adequacy and a premium account. It
 * holds two separate links to Insurance, through INSURANCE_ID and INSURANCE_OF_ACTUAL_ID, and has
 * no logic beyond getters and setters.
 */
package cz.talberia.colman.model.insurance;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
public class InsuranceMonitoring extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACCOUNT_PREMIUM_PAYMENT")
    private String accountPremiumPayment;

    @Column(name = "ADEQUACY")
    private Boolean adequacy;

    /**
     * Owning side of Insurance.insuranceMonitorings, so this field, not that set, writes
     * INSURANCE_ID. It must be set for the monitoring to belong to the insurance.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INSURANCE_ID")
    private Insurance insurance;

    /**
     * A second, independent column with no inverse mapping. Insurance.actualMonitoring is a
     * different column (ACTUAL_MONITORING_ID) on the insurance side, and nothing here keeps the
     * two in step.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INSURANCE_OF_ACTUAL_ID")
    private Insurance insuranceOfActual;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MONITORING_DATE")
    private Date monitoringDate;

    /**
     * nextMonitoringDate is a stored column; this class does not compute it from monitoringDate
     * and this period.
     */
    @Column(name = "MONITORING_PERIOD")
    private Integer monitoringPeriod;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "NEXT_MONITORING_DATE")
    private Date nextMonitoringDate;

    public String getAccountPremiumPayment() {
        return accountPremiumPayment;
    }

    public void setAccountPremiumPayment(String accountPremiumPayment) {
        this.accountPremiumPayment = accountPremiumPayment;
    }

    public Boolean getAdequacy() {
        return adequacy;
    }

    public void setAdequacy(Boolean adequacy) {
        this.adequacy = adequacy;
    }

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }

    public Insurance getInsuranceOfActual() {
        return insuranceOfActual;
    }

    public void setInsuranceOfActual(Insurance insuranceOfActual) {
        this.insuranceOfActual = insuranceOfActual;
    }

    public Date getMonitoringDate() {
        return monitoringDate;
    }

    public void setMonitoringDate(Date monitoringDate) {
        this.monitoringDate = monitoringDate;
    }

    public Integer getMonitoringPeriod() {
        return monitoringPeriod;
    }

    public void setMonitoringPeriod(Integer monitoringPeriod) {
        this.monitoringPeriod = monitoringPeriod;
    }

    public Date getNextMonitoringDate() {
        return nextMonitoringDate;
    }

    public void setNextMonitoringDate(Date nextMonitoringDate) {
        this.nextMonitoringDate = nextMonitoringDate;
    }
}
