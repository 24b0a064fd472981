package cz.talberia.colman.model.notifications;

import javax.persistence.*;

@Entity
public class KafkaTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    @Column(name = "ASSET_ID")
    private String assetId;

    @Column(name = "LOAN_NUMBER")
    private String loanNumber;

    @Column(name = "MAIN_DEBTOR_CLUID")
    private String mainDebtorCluid;

    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemId;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public String getMainDebtorCluid() {
        return mainDebtorCluid;
    }

    public void setMainDebtorCluid(String mainDebtorCluid) {
        this.mainDebtorCluid = mainDebtorCluid;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }
}
