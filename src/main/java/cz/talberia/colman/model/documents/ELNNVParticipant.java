/*
 * Abstract mapped base that ELNNVParticipantOrg and ELNNVParticipantPers extend with their own
 * columns, holding the shared contact, naming and status data. A participant may belong to one
 * ELNNV through the ELNNV_ID key, may point to one attachment, and may reference two other
 * participants, one of them as its deputy. Its contacts are lazy one-to-one links owned by this
 * side: two postal addresses, an email and a phone number.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import javax.persistence.*;

/** A participant of an ELNNV proposal (a partner role). */
@Entity
public abstract class ELNNVParticipant extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the other enums in this package, the text here is lower case and differs from the
     * name: CREATE gives "create", so TransitionIds.valueOf("create") throws
     * IllegalArgumentException. Look constants up by name(), or compare with getText().
     */
    public enum TransitionIds {
        CREATE("create"), MODIFY("modify");

        private final String text;

        TransitionIds(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Primitive boolean, so a new participant starts as not an applicant and the field has no
     * unset state.
     */
    @Column(name = "APPLICANT")
    private boolean applicant;

    /**
     * Many participants can share one attachment. This side holds the ATTACHMENT_ID key, so
     * setAttachment is what links them in the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ATTACHMENT_ID")
    private Attachment attachment;

    @Column(name = "CLUID")
    private String cluid;

    // The participant owns the links to its contacts: ELNNVManagerBean.saveEntity clears the contacts'
    // back-references, saves them and then saves the participant with them.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTACT_POSTAL_ADDRESS_ID")
    private PostalAddress contactPostalAddress;

    @Column(name = "DATABOX_NUMBER")
    private String databoxNumber;

    /**
     * Owning side of ELNNV.elnnvParticipants: the stored link comes from this field, so a
     * participant added only to that set is not saved as linked until setElnnv is called with the
     * same ELNNV.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    /**
     * Both self-references target the abstract type, so either may hold an organization or a
     * person participant. Each uses its own foreign key column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_PARTICIPANT_ID")
    private ELNNVParticipant elnnvParticipant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_PARTICIPANT_DEPUTY_ID")
    private ELNNVParticipant elnnvParticipantDeputy;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMAIL_ID")
    private Email email;

    @Column(name = "FORENAME")
    private String forename;

    /**
     * Like obtainedFromCRM, a primitive flag that defaults to false and must be set explicitly.
     */
    @Column(name = "HAS_ALL_DATA")
    private boolean hasAllData;

    @Column(name = "OBTAINED_FROM_CRM")
    private boolean obtainedFromCRM;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PERMANENT_POSTAL_ADDRESS_ID")
    private PostalAddress permanentPostalAddress;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PHONE_NUMBER_ID")
    private PhoneNumber phoneNumber;

    @Column(name = "SURNAME")
    private String surname;

    public boolean getApplicant() {
        return applicant;
    }

    public void setApplicant(boolean applicant) {
        this.applicant = applicant;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public PostalAddress getContactPostalAddress() {
        return contactPostalAddress;
    }

    public void setContactPostalAddress(PostalAddress contactPostalAddress) {
        this.contactPostalAddress = contactPostalAddress;
    }

    public String getDataboxNumber() {
        return databoxNumber;
    }

    public ELNNV getElnnv() {
        return elnnv;
    }

    public void setElnnv(ELNNV elnnv) {
        this.elnnv = elnnv;
    }

    public ELNNVParticipant getElnnvParticipant() {
        return elnnvParticipant;
    }

    public void setElnnvParticipant(ELNNVParticipant elnnvParticipant) {
        this.elnnvParticipant = elnnvParticipant;
    }

    public ELNNVParticipant getElnnvParticipantDeputy() {
        return elnnvParticipantDeputy;
    }

    public void setElnnvParticipantDeputy(ELNNVParticipant elnnvParticipantDeputy) {
        this.elnnvParticipantDeputy = elnnvParticipantDeputy;
    }

    public Email getEmail() {
        return email;
    }

    public void setEmail(Email email) {
        this.email = email;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public boolean getHasAllData() {
        return hasAllData;
    }

    public void setHasAllData(boolean hasAllData) {
        this.hasAllData = hasAllData;
    }

    public void setObtainedFromCRM(boolean obtainedFromCRM) {
        this.obtainedFromCRM = obtainedFromCRM;
    }

    public PostalAddress getPermanentPostalAddress() {
        return permanentPostalAddress;
    }

    public void setPermanentPostalAddress(PostalAddress permanentPostalAddress) {
        this.permanentPostalAddress = permanentPostalAddress;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
