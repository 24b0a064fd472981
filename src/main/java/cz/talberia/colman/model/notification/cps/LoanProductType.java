package cz.talberia.colman.model.notification.cps;

public class LoanProductType {

    private String evidenceNumber;

    private MainDebtorType mainDebtor;

    private String sourceSystem;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public MainDebtorType getMainDebtor() {
        return mainDebtor;
    }

    public void setMainDebtor(MainDebtorType mainDebtor) {
        this.mainDebtor = mainDebtor;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
