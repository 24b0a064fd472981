package cz.talberia.colman.model.notification.cps;

public class OtherLoanProductType {

    private String evidenceNumber;

    private DebtorType mainDebtor;

    private String sourceSystem;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public DebtorType getMainDebtor() {
        return mainDebtor;
    }

    public void setMainDebtor(DebtorType mainDebtor) {
        this.mainDebtor = mainDebtor;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
