package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import javax.persistence.*;

@Entity
@Table(name = "CMS_ELNNV_PARTICIPANT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public abstract class ELNNVParticipant extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public enum TransitionIds { CREATE, MODIFY }

    @Column(name = "APPLICANT")
    private boolean applicant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ATTACHMENT_ID")
    private Attachment attachment;

    @Column(name = "CONNECTED_ENTIY_DESC")
    private String connectedEntiyDesc;

    @OneToOne(mappedBy = "contactElnnvParticipant")
    private PostalAddress contactPostalAddress;

    @Column(name = "DATABOX_NUMBER")
    private String databoxNumber;

    @Column(name = "DELETED")
    private Boolean deleted;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_PARTICIPANT_ID")
    private ELNNVParticipant elnnvParticipant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_PARTICIPANT_DEPUTY_ID")
    private ELNNVParticipant elnnvParticipantDeputy;

    @OneToOne(mappedBy = "elnnvParticipant")
    private Email email;

    @Column(name = "FORENAME")
    private String forename;

    @Column(name = "HAS_ALL_DATA")
    private boolean hasAllData;

    @Column(name = "OBTAINED_FROM_CRM")
    private boolean obtainedFromCRM;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "PARTNER_DESCRIPTION")
    private String partnerDescription;

    @Column(name = "PARTNER_ROLE_TYPE")
    private String partnerRoleType;

    @OneToOne(mappedBy = "permanentElnnvParticipant")
    private PostalAddress permanentPostalAddress;

    @OneToOne(mappedBy = "elnnvParticipant")
    private PhoneNumber phoneNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SJM_PARTNER_ID")
    private Partner sjmPartner;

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

    public String getConnectedEntiyDesc() {
        return connectedEntiyDesc;
    }

    public void setConnectedEntiyDesc(String connectedEntiyDesc) {
        this.connectedEntiyDesc = connectedEntiyDesc;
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

    public void setDataboxNumber(String databoxNumber) {
        this.databoxNumber = databoxNumber;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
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

    public boolean isObtainedFromCRM() {
        return obtainedFromCRM;
    }

    public void setObtainedFromCRM(boolean obtainedFromCRM) {
        this.obtainedFromCRM = obtainedFromCRM;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getPartnerDescription() {
        return partnerDescription;
    }

    public void setPartnerDescription(String partnerDescription) {
        this.partnerDescription = partnerDescription;
    }

    public String getPartnerRoleType() {
        return partnerRoleType;
    }

    public void setPartnerRoleType(String partnerRoleType) {
        this.partnerRoleType = partnerRoleType;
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

    public Partner getSjmPartner() {
        return sjmPartner;
    }

    public void setSjmPartner(Partner sjmPartner) {
        this.sjmPartner = sjmPartner;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
