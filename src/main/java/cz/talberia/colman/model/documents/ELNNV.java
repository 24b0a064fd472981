package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.partner.RealEstatePledger;
import hu.appello.webdp.util.Pair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.persistence.*;

@Entity
public class ELNNV extends Document {

    private static final long serialVersionUID = 1L;

    public enum CreationTypes { ENTRY, ERASURE }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_SUBMISSION_ID")
    private Submission actualSubmission;

    @OneToMany(mappedBy = "elnnv")
    private Set<Attachment> attachment = new HashSet<>();

    @Column(name = "AUTOMATIC_ERASURE_OF_ITEMS")
    private Boolean automaticErasureOfItems;

    @Transient
    private Set<FunctionalUnit> backupFunctionalUnits = new HashSet<>();

    @Column(name = "BANK_DEPUTY_FORENAME")
    private String bankDeputyForename;

    @Column(name = "BANK_DEPUTY_SURNAME")
    private String bankDeputySurname;

    @Column(name = "CADASTRE_DISTRICT_WARNING")
    private boolean cadastreDistrictWarning;

    @Column(name = "CADASTRE_SITE")
    private String cadastreSite;

    @Transient
    private Set<CadastreSynchronization> cadastreSyncData = new HashSet<>();

    @OneToMany(mappedBy = "elnnv")
    private Set<Deed> deeds = new HashSet<>();

    @Column(name = "DELIVER_ELECTRONICALLY")
    private Boolean deliverElectronically;

    @Column(name = "ELNNV_FILE_NAME")
    private String elnnvFileName;

    @OneToMany(mappedBy = "elnnv")
    private Set<ELNNVParticipant> elnnvParticipants = new HashSet<>();

    @Transient
    private Pair<Boolean, String> fastModeWarning;

    @Column(name = "FILE_NUMBER")
    private String fileNumber;

    @Transient
    private Map<FunctionalUnit, Set<String>> functionalUnits = new HashMap<>();

    @Transient
    private Set<String> inconsistentNewCivilCodeFileNumbers = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INTERNAL_DOCUMENT_ID")
    private InternalDocument internalDocument;

    @Transient
    private Collateral newMainCollateral;

    @Transient
    private Set<RealEstatePledger> newlyAddedPledgers = new HashSet<>();

    @Column(name = "NOTE1")
    private Boolean note1;

    @Column(name = "NOTE2")
    private Boolean note2;

    @Column(name = "NOTE3")
    private Boolean note3;

    @Column(name = "NOTE4")
    private Boolean note4;

    @Column(name = "NOTE5")
    private Boolean note5;

    @Column(name = "NOTE6")
    private Boolean note6;

    @Column(name = "NOTE7")
    private Boolean note7;

    @Column(name = "NOTE8")
    private Boolean note8;

    @Column(name = "NOTE_TEXT")
    private String noteText;

    @Column(name = "PRN_ELNNV_BANK_DATABOX")
    private String prnElnnvBankDatabox;

    @Column(name = "PRN_ELNNV_BANK_EMAIL")
    private String prnElnnvBankEmail;

    @Column(name = "PRN_ELNNV_BANK_PHONE")
    private String prnElnnvBankPhone;

    @Column(name = "PRN_SUM_OF_SECURED_FUTURE_LOANS")
    private Integer prnSumOfSecuredFutureLoans;

    @Column(name = "PRN_SUM_OF_SECURED_LOANS")
    private Integer prnSumOfSecuredLoans;

    @OneToMany(mappedBy = "elnnv")
    private Set<Submission> submissions = new HashSet<>();

    @Column(name = "TYPE")
    private String type;

    public Submission getActualSubmission() {
        return actualSubmission;
    }

    public void setActualSubmission(Submission actualSubmission) {
        this.actualSubmission = actualSubmission;
    }

    public Set<Attachment> getAttachment() {
        return attachment;
    }

    public void setAttachment(Set<Attachment> attachment) {
        this.attachment = attachment;
    }

    public Boolean getAutomaticErasureOfItems() {
        return automaticErasureOfItems;
    }

    public void setAutomaticErasureOfItems(Boolean automaticErasureOfItems) {
        this.automaticErasureOfItems = automaticErasureOfItems;
    }

    public Set<FunctionalUnit> getBackupFunctionalUnits() {
        return backupFunctionalUnits;
    }

    public void setBackupFunctionalUnits(Set<FunctionalUnit> backupFunctionalUnits) {
        this.backupFunctionalUnits = backupFunctionalUnits;
    }

    public String getBankDeputyForename() {
        return bankDeputyForename;
    }

    public void setBankDeputyForename(String bankDeputyForename) {
        this.bankDeputyForename = bankDeputyForename;
    }

    public String getBankDeputySurname() {
        return bankDeputySurname;
    }

    public void setBankDeputySurname(String bankDeputySurname) {
        this.bankDeputySurname = bankDeputySurname;
    }

    public boolean isCadastreDistrictWarning() {
        return cadastreDistrictWarning;
    }

    public void setCadastreDistrictWarning(boolean cadastreDistrictWarning) {
        this.cadastreDistrictWarning = cadastreDistrictWarning;
    }

    public String getCadastreSite() {
        return cadastreSite;
    }

    public void setCadastreSite(String cadastreSite) {
        this.cadastreSite = cadastreSite;
    }

    public Set<CadastreSynchronization> getCadastreSyncData() {
        return cadastreSyncData;
    }

    public void setCadastreSyncData(Set<CadastreSynchronization> cadastreSyncData) {
        this.cadastreSyncData = cadastreSyncData;
    }

    public Set<Deed> getDeeds() {
        return deeds;
    }

    public void setDeeds(Set<Deed> deeds) {
        this.deeds = deeds;
    }

    public Boolean getDeliverElectronically() {
        return deliverElectronically;
    }

    public void setDeliverElectronically(Boolean deliverElectronically) {
        this.deliverElectronically = deliverElectronically;
    }

    public String getElnnvFileName() {
        return elnnvFileName;
    }

    public void setElnnvFileName(String elnnvFileName) {
        this.elnnvFileName = elnnvFileName;
    }

    public Set<ELNNVParticipant> getElnnvParticipants() {
        return elnnvParticipants;
    }

    public void setElnnvParticipants(Set<ELNNVParticipant> elnnvParticipants) {
        this.elnnvParticipants = elnnvParticipants;
    }

    public Pair<Boolean, String> getFastModeWarning() {
        return fastModeWarning;
    }

    public void setFastModeWarning(Pair<Boolean, String> fastModeWarning) {
        this.fastModeWarning = fastModeWarning;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public Map<FunctionalUnit, Set<String>> getFunctionalUnits() {
        return functionalUnits;
    }

    public void setFunctionalUnits(Map<FunctionalUnit, Set<String>> functionalUnits) {
        this.functionalUnits = functionalUnits;
    }

    public Set<String> getInconsistentNewCivilCodeFileNumbers() {
        return inconsistentNewCivilCodeFileNumbers;
    }

    public void setInconsistentNewCivilCodeFileNumbers(Set<String> inconsistentNewCivilCodeFileNumbers) {
        this.inconsistentNewCivilCodeFileNumbers = inconsistentNewCivilCodeFileNumbers;
    }

    public InternalDocument getInternalDocument() {
        return internalDocument;
    }

    public void setInternalDocument(InternalDocument internalDocument) {
        this.internalDocument = internalDocument;
    }

    public Collateral getNewMainCollateral() {
        return newMainCollateral;
    }

    public void setNewMainCollateral(Collateral newMainCollateral) {
        this.newMainCollateral = newMainCollateral;
    }

    public Set<RealEstatePledger> getNewlyAddedPledgers() {
        return newlyAddedPledgers;
    }

    public void setNewlyAddedPledgers(Set<RealEstatePledger> newlyAddedPledgers) {
        this.newlyAddedPledgers = newlyAddedPledgers;
    }

    public Boolean getNote1() {
        return note1;
    }

    public void setNote1(Boolean note1) {
        this.note1 = note1;
    }

    public Boolean getNote2() {
        return note2;
    }

    public void setNote2(Boolean note2) {
        this.note2 = note2;
    }

    public Boolean getNote3() {
        return note3;
    }

    public void setNote3(Boolean note3) {
        this.note3 = note3;
    }

    public Boolean getNote4() {
        return note4;
    }

    public void setNote4(Boolean note4) {
        this.note4 = note4;
    }

    public Boolean getNote5() {
        return note5;
    }

    public void setNote5(Boolean note5) {
        this.note5 = note5;
    }

    public Boolean getNote6() {
        return note6;
    }

    public void setNote6(Boolean note6) {
        this.note6 = note6;
    }

    public Boolean getNote7() {
        return note7;
    }

    public void setNote7(Boolean note7) {
        this.note7 = note7;
    }

    public Boolean getNote8() {
        return note8;
    }

    public void setNote8(Boolean note8) {
        this.note8 = note8;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getPrnElnnvBankDatabox() {
        return prnElnnvBankDatabox;
    }

    public void setPrnElnnvBankDatabox(String prnElnnvBankDatabox) {
        this.prnElnnvBankDatabox = prnElnnvBankDatabox;
    }

    public String getPrnElnnvBankEmail() {
        return prnElnnvBankEmail;
    }

    public void setPrnElnnvBankEmail(String prnElnnvBankEmail) {
        this.prnElnnvBankEmail = prnElnnvBankEmail;
    }

    public String getPrnElnnvBankPhone() {
        return prnElnnvBankPhone;
    }

    public void setPrnElnnvBankPhone(String prnElnnvBankPhone) {
        this.prnElnnvBankPhone = prnElnnvBankPhone;
    }

    public Integer getPrnSumOfSecuredFutureLoans() {
        return prnSumOfSecuredFutureLoans;
    }

    public void setPrnSumOfSecuredFutureLoans(Integer prnSumOfSecuredFutureLoans) {
        this.prnSumOfSecuredFutureLoans = prnSumOfSecuredFutureLoans;
    }

    public Integer getPrnSumOfSecuredLoans() {
        return prnSumOfSecuredLoans;
    }

    public void setPrnSumOfSecuredLoans(Integer prnSumOfSecuredLoans) {
        this.prnSumOfSecuredLoans = prnSumOfSecuredLoans;
    }

    public Set<Submission> getSubmissions() {
        return submissions;
    }

    public void setSubmissions(Set<Submission> submissions) {
        this.submissions = submissions;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
