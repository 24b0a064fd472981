/*
 * Maps a deed row holding contract, evidence, file and agreement numbers, a name, maker and
 * specification, two timestamps, a copy count and a main flag, with a lazy link to its ELNNV. The
 * accessors store and return values as given; nothing is checked, converted or derived.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** A deed an ELNNV proposal is based on. */
@Entity
@Table(name = "CMS_DEED")
public class Deed extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "AGREEMENT_NUMBER")
    private String agreementNumber;

    /**
     * TIMESTAMP keeps the time of day as well; the getter returns the stored Date object itself,
     * so changing it in place changes the entity.
     */
    @Column(name = "EFFECTIVENESS_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date effectivenessDate;

    /**
     * Lazy many-to-one through ELNNV_ID; several deeds may point to the same ELNNV.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @Column(name = "EVIDENCE_NUMBER")
    private String evidenceNumber;

    @Column(name = "FILE_NUMBER")
    private String fileNumber;

    @Column(name = "LOAN_CONTRACT_NUMBER")
    private String loanContractNumber;

    /**
     * Boolean wrapper: null differs from false, so test it with Boolean.TRUE.equals rather than by
     * unboxing.
     */
    @Column(name = "MAIN")
    private Boolean main;

    @Column(name = "MAKER")
    private String maker;

    @Column(name = "MARKED_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date markedDate;

    @Column(name = "NAME")
    private String name;

    /**
     * Integer, so an unset count stays null instead of becoming 0.
     */
    @Column(name = "NUMBER_OF_COPIES")
    private Integer numberOfCopies;

    /**
     * Document has a column of the same name, but each class has its own table and nothing here
     * links the two values.
     */
    @Column(name = "PRN_PRINTOUT_NUMBER_PREFIX")
    private String prnPrintoutNumberPrefix;

    @Column(name = "SPECIFICATION")
    private String specification;

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public Date getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setElnnv(ELNNV elnnv) {
        this.elnnv = elnnv;
    }

    public ELNNV getElnnv() {
        return elnnv;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public void setLoanContractNumber(String loanContractNumber) {
        this.loanContractNumber = loanContractNumber;
    }

    public String getLoanContractNumber() {
        return loanContractNumber;
    }

    public Boolean getMain() {
        return main;
    }

    public String getMaker() {
        return maker;
    }

    public Date getMarkedDate() {
        return markedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setPrnPrintoutNumberPrefix(String prnPrintoutNumberPrefix) {
        this.prnPrintoutNumberPrefix = prnPrintoutNumberPrefix;
    }

    public String getPrnPrintoutNumberPrefix() {
        return prnPrintoutNumberPrefix;
    }

    public String getSpecification() {
        return specification;
    }
}
