package cz.talberia.colman.model.notification.cps;

public class DebtorType {

    private String cluid;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }
}
