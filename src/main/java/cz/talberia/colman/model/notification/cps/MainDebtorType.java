package cz.talberia.colman.model.notification.cps;

public class MainDebtorType {

    private String cluid;

    private String partyType;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }
}
