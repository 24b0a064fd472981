/*
 * Adds asset, loan, main-debtor and source-system identifiers, all as plain text, to the base
 * notification. All four fields have setters only. QuittanceOfferKafkaTaskNotification extends
 * this class further.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A notification published to Kafka. */
@Entity
public class KafkaTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    /**
     * The column has to differ from ASSET_ID, which the shared table already uses for
     * TaskNotification's asset join.
     */
    @Column(name = "ASSET_ID_VAL")
    private String assetId;

    @Column(name = "LOAN_NUMBER")
    private String loanNumber;

    @Column(name = "MAIN_DEBTOR_CLUID")
    private String mainDebtorCluid;

    /**
     * SOURCE_SYSTEM_ID is a separate column from the SOURCE_SYSTEM column of the base class.
     */
    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemId;

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public void setMainDebtorCluid(String mainDebtorCluid) {
        this.mainDebtorCluid = mainDebtorCluid;
    }

    public void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }
}
