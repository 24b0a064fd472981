package cz.talberia.colman.model.insurance;

import java.util.Date;
import javax.persistence.*;

@Entity
public class InsuranceMonitoring extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountPremiumPayment;

    private boolean adequacy;

    @ManyToOne(fetch = FetchType.LAZY)
    private Insurance insurance;

    @ManyToOne(fetch = FetchType.LAZY)
    private Insurance insuranceOfActual;

    @Temporal(TemporalType.TIMESTAMP)
    private Date monitoringDate;

    private Integer monitoringPeriod;

    @Temporal(TemporalType.TIMESTAMP)
    private Date nextMonitoringDate;

    public String getAccountPremiumPayment() {
        return accountPremiumPayment;
    }

    public void setAccountPremiumPayment(String accountPremiumPayment) {
        this.accountPremiumPayment = accountPremiumPayment;
    }

    public boolean getAdequacy() {
        return adequacy;
    }

    public void setAdequacy(boolean adequacy) {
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
