/*
 * Persists the ELNNV subtype of Document: cadastre district and site, file names and numbers, bank
 * contact and deputy values, note flags and loan sums, plus links to submissions, participants,
 * deeds, attachments and an internal document. Most collections are inverse sides, so the stored
 * links are written by the other entities' elnnv fields, not by editing these sets. A group of
 * @Transient fields holds working data that lives only in memory. Getters return the live
 * collections, so callers edit the entity's own sets.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import hu.appello.webdp.util.Pair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.persistence.*;

/** An electronic proposal for an entry or erasure in the cadastre, with its participants, deeds, attachments and submissions. */
@Entity
public class ELNNV extends Document {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant's text is its own name, so ENTRY.getText() equals ENTRY.name(). The type
     * column below is a plain String and is not tied to this enum by any mapping.
     */
    public enum CreationTypes {
        ENTRY("ENTRY"), ERASURE("ERASURE");

        private final String text;

        CreationTypes(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * This key is kept apart from the submissions set, so the submission stored here is not
     * required to be one whose elnnv field points back to this proposal.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_SUBMISSION_ID")
    private Submission actualSubmission;

    /**
     * Inverse side, keyed by the elnnv field of Attachment, and eager like deeds, so reading an
     * ELNNV also loads all its attachments and deeds.
     */
    @OneToMany(mappedBy = "elnnv", fetch = FetchType.EAGER)
    private Set<Attachment> attachment = new HashSet<>();

    @Column(name = "AUTOMATIC_ERASURE_OF_ITEMS")
    private Boolean automaticErasureOfItems;

    @Transient
    private Set<FunctionalUnit> backupFunctionalUnits = new HashSet<>();

    @Column(name = "BANK_DEPUTY_FORENAME")
    private String bankDeputyForename;

    @Column(name = "BANK_DEPUTY_SURNAME")
    private String bankDeputySurname;

    @Column(name = "CADASTRE_DISTRICT")
    private String cadastreDistrict;

    /**
     * Primitive, unlike the Boolean flags here, so it is false until set and never null.
     */
    @Column(name = "CADASTRE_DISTRICT_WARNING")
    private boolean cadastreDistrictWarning;

    @Column(name = "CADASTRE_SITE")
    private String cadastreSite;

    @Transient
    private Set<CadastreSynchronization> cadastreSyncData = new HashSet<>();

    @OneToMany(mappedBy = "elnnv", fetch = FetchType.EAGER)
    private Set<Deed> deeds = new HashSet<>();

    @Column(name = "DELIVER_ELECTRONICALLY")
    private Boolean deliverElectronically;

    @Column(name = "ELNNV_FILE_NAME")
    private String elnnvFileName;

    /**
     * Inverse of ELNNVParticipant.elnnv and lazy by the JPA default for collections, so
     * participants load only on first access, unlike the eager deeds and attachments.
     */
    @OneToMany(mappedBy = "elnnv")
    private Set<ELNNVParticipant> elnnvParticipants = new HashSet<>();

    /**
     * Pairs a flag with a message. It stays null until setFastModeWarning is called and is never
     * stored.
     */
    @Transient
    private Pair<Boolean, String> fastModeWarning;

    @Column(name = "FILE_NUMBER")
    private String fileNumber;

    /**
     * Keys are FunctionalUnit objects in a HashMap, so lookups rely on FunctionalUnit's equals and
     * hashCode; changing the state they use after a key is put in can hide its entry.
     * setFunctionalUnits replaces the map itself and will accept null.
     */
    @Transient
    private Map<FunctionalUnit, Set<String>> functionalUnits = new HashMap<>();

    @Transient
    private Set<String> inconsistentNewCivilCodeFileNumbers = new HashSet<>();

    /**
     * Independent of InternalDocument.elnnv: each side has its own foreign key, so linking a
     * proposal and its internal document in both directions needs both setters.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INTERNAL_DOCUMENT_ID")
    private InternalDocument internalDocument;

    @Transient
    private Collateral newMainCollateral;

    @Transient
    private Set<RealEstatePledger> newlyAddedPledgers = new HashSet<>();

    /**
     * Eight nullable Boolean columns, each with three states: true, false, or null when never set.
     */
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

    /**
     * Keyed by the elnnv field of PrnRealEstatePledgeContainer, while InternalDocument maps the
     * same type by its document field, so a container's two fields link it to the two kinds of
     * document independently.
     */
    @OneToMany(mappedBy = "elnnv")
    private Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers = new HashSet<>();

    /**
     * Both sums are Integer columns: whole numbers within the int range, or null.
     */
    @Column(name = "PRN_SUM_OF_SECURED_FUTURE_LOANS")
    private Integer prnSumOfSecuredFutureLoans;

    @Column(name = "PRN_SUM_OF_SECURED_LOANS")
    private Integer prnSumOfSecuredLoans;

    /**
     * Lazy and inverse, keyed by Submission's elnnv field.
     */
    @OneToMany(mappedBy = "elnnv")
    private Set<Submission> submissions = new HashSet<>();

    @Column(name = "TYPE")
    private String type;

    public Submission getActualSubmission() {
        return actualSubmission;
    }

    public Set<Attachment> getAttachment() {
        return attachment;
    }

    public Boolean getAutomaticErasureOfItems() {
        return automaticErasureOfItems;
    }

    public Set<FunctionalUnit> getBackupFunctionalUnits() {
        return backupFunctionalUnits;
    }

    public String getBankDeputyForename() {
        return bankDeputyForename;
    }

    public String getBankDeputySurname() {
        return bankDeputySurname;
    }

    public void setCadastreDistrict(String cadastreDistrict) {
        this.cadastreDistrict = cadastreDistrict;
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

    public Set<Deed> getDeeds() {
        return deeds;
    }

    /**
     * Swaps the whole set. Because this side is inverse, neither swapping nor editing it changes
     * which deeds are stored as linked; each Deed's elnnv field decides that.
     */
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

    public Boolean getNote1() {
        return note1;
    }

    public Boolean getNote2() {
        return note2;
    }

    public Boolean getNote3() {
        return note3;
    }

    public Boolean getNote4() {
        return note4;
    }

    public Boolean getNote5() {
        return note5;
    }

    public Boolean getNote6() {
        return note6;
    }

    public Boolean getNote7() {
        return note7;
    }

    public Boolean getNote8() {
        return note8;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getPrnElnnvBankDatabox() {
        return prnElnnvBankDatabox;
    }

    public String getPrnElnnvBankEmail() {
        return prnElnnvBankEmail;
    }

    public String getPrnElnnvBankPhone() {
        return prnElnnvBankPhone;
    }

    public Set<PrnRealEstatePledgeContainer> getPrnRealEstatePledgeContainers() {
        return prnRealEstatePledgeContainers;
    }

    public void setPrnRealEstatePledgeContainers(Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers) {
        this.prnRealEstatePledgeContainers = prnRealEstatePledgeContainers;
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

    public String getType() {
        return type;
    }
}
