package cz.talberia.colman.model.notification.cps;

import java.util.ArrayList;
import java.util.List;

public class InsurancesType {

    private List<InsuranceType> insurance = new ArrayList<>();

    public List<InsuranceType> getInsurance() {
        return insurance;
    }

    public void setInsurance(List<InsuranceType> insurance) {
        this.insurance = insurance;
    }
}
