package cz.talberia.colman.model.notification.cps;

public class InsuranceType {

    private String insuranceId;

    public String getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(String insuranceId) {
        this.insuranceId = insuranceId;
    }
}
