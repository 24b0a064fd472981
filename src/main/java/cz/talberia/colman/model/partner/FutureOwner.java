/*
 * Stores a future owner as a partner-role row with discriminator FUTURE_OWNER, holding personal
 * data typed in for it: names, degrees, birth date and personal id. It also holds flags for
 * whether the person is also a client or codebtor, with their order numbers. It belongs to a
 * printout future-owner container and points to an ID card, a phone number and two postal
 * addresses, each saved and removed together with it through cascading.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFutureOwnerContainer;
import java.util.Date;
import javax.persistence.*;

/** A future owner of a real estate named in a pledge agreement (not yet a client). */
@Entity
@DiscriminatorValue("FUTURE_OWNER")
public class FutureOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy link to the container with no cascade, so the container must already be persistent or
     * be saved on its own.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FUTURE_OWNER_FUTURE_OWNER_CONTAINER_ID")
    private PrnFutureOwnerContainer futureOwnerContainer;

    @Column(name = "FUTURE_OWNER_FORENAME", length = 4000)
    private String forename;

    @Column(name = "FUTURE_OWNER_SURNAME", length = 4000)
    private String surname;

    @Column(name = "FUTURE_OWNER_DEGREE", length = 4000)
    private String degree;

    @Column(name = "FUTURE_OWNER_ADDITIONAL_DEGREE", length = 4000)
    private String additionalDegree;

    /**
     * Stored with time of day, so a birth date set at midnight keeps that midnight time in the
     * column.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FUTURE_OWNER_BIRTH_DATE")
    private Date birthDate;

    /**
     * Free text up to 4000 characters; nothing here checks its format.
     */
    @Column(name = "FUTURE_OWNER_PERSONAL_ID", length = 4000)
    private String personalId;

    /**
     * Nullable wrappers: a null flag is neither true nor false, so code that unboxes it must check
     * for null.
     */
    @Column(name = "FUTURE_OWNER_IS_CLIENT")
    private Boolean isClient;

    @Column(name = "FUTURE_OWNER_IS_CODEBTOR")
    private Boolean isCodebtor;

    /**
     * Strings, not numbers, so if they are sorted as text, "10" comes before "9".
     */
    @Column(name = "FUTURE_OWNER_CLIENT_ORDER_NUMBER", length = 4000)
    private String clientOrderNumber;

    @Column(name = "FUTURE_OWNER_CODEBTOR_ORDER_NUMBER", length = 4000)
    private String codebtorOrderNumber;

    /**
     * Cascade ALL on a many-to-one: persisting or merging the future owner saves the ID card too,
     * and removing the owner removes the card.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "FUTURE_OWNER_ID_CARD_ID")
    private IdCard idCard;

    /**
     * Saved and removed together with the owner, like the ID card.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "FUTURE_OWNER_PHONE_NUMBER_ID")
    private PhoneNumber phoneNumber;

    /**
     * The permanent and contact addresses are separate foreign keys; they may point to two rows
     * or, if set to the same object, to one.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "FUTURE_OWNER_PERMANENT_POSTAL_ADDRESS_ID")
    private PostalAddress permanentPostalAddress;

    /**
     * Same cascade as permanentPostalAddress, so both addresses are saved and removed with the
     * owner.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "FUTURE_OWNER_CONTACT_POSTAL_ADDRESS_ID")
    private PostalAddress contactPostalAddress;

    public PrnFutureOwnerContainer getFutureOwnerContainer() {
        return futureOwnerContainer;
    }

    public void setFutureOwnerContainer(PrnFutureOwnerContainer futureOwnerContainer) {
        this.futureOwnerContainer = futureOwnerContainer;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String additionalDegree) {
        this.additionalDegree = additionalDegree;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public Boolean getIsClient() {
        return isClient;
    }

    public void setIsClient(Boolean isClient) {
        this.isClient = isClient;
    }

    public Boolean getIsCodebtor() {
        return isCodebtor;
    }

    public void setIsCodebtor(Boolean isCodebtor) {
        this.isCodebtor = isCodebtor;
    }

    public String getClientOrderNumber() {
        return clientOrderNumber;
    }

    public void setClientOrderNumber(String clientOrderNumber) {
        this.clientOrderNumber = clientOrderNumber;
    }

    public String getCodebtorOrderNumber() {
        return codebtorOrderNumber;
    }

    public void setCodebtorOrderNumber(String codebtorOrderNumber) {
        this.codebtorOrderNumber = codebtorOrderNumber;
    }

    public IdCard getIdCard() {
        return idCard;
    }

    public void setIdCard(IdCard idCard) {
        this.idCard = idCard;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PostalAddress getPermanentPostalAddress() {
        return permanentPostalAddress;
    }

    public void setPermanentPostalAddress(PostalAddress permanentPostalAddress) {
        this.permanentPostalAddress = permanentPostalAddress;
    }

    public PostalAddress getContactPostalAddress() {
        return contactPostalAddress;
    }

    public void setContactPostalAddress(PostalAddress contactPostalAddress) {
        this.contactPostalAddress = contactPostalAddress;
    }
}
