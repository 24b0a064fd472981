/*
 * A Partner subclass for natural persons, marked with the PERSON discriminator value, with every
 * own column prefixed PERSON_. It holds name parts, degrees, birth data, citizenship, gender, a
 * personal id, a tax-residency end date, a link to an Organization as self-employer, and the
 * identity cards. IdCard.person owns the identity cards and cascades from here, so persisting or
 * removing a Person carries its cards along. Apart from that, the class only stores the values
 * passed through its setters.
 */
package cz.talberia.colman.model.partner;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A partner who is a natural person. */
@Entity
@DiscriminatorValue("PERSON")
public class Person extends Partner {

    private static final long serialVersionUID = 1L;

    @Column(name = "PERSON_FORENAME", length = 4000)
    private String forename;

    @Column(name = "PERSON_SURNAME", length = 4000)
    private String surname;

    @Column(name = "PERSON_DEGREE", length = 4000)
    private String degree;

    @Column(name = "PERSON_ADDITIONAL_DEGREE", length = 4000)
    private String additionalDegree;

    /**
     * The TIMESTAMP mapping stores both date and time of day, so a birth date built with some
     * hours past midnight keeps those hours.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PERSON_BIRTH_DATE")
    private Date birthDate;

    @Column(name = "PERSON_CITIZENSHIP", length = 4000)
    private String citizenship;

    @Column(name = "PERSON_GENDER", length = 4000)
    private String gender;

    @Column(name = "PERSON_PERSONAL_ID", length = 4000)
    private String personalId;

    /**
     * It is mapped like birthDate, so the time of day is kept as well.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PERSON_TAX_RESIDENCY_UNTIL")
    private Date taxResidencyUntil;

    /**
     * This is a lazy many-to-one: many persons may point at one Organization, which loads only on
     * first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PERSON_SELF_EMPLOYER_ID")
    private Organization selfEmployer;

    /**
     * CascadeType.ALL passes persist, merge, remove, refresh and detach to each card. The person
     * side does not own the foreign key, so a card added here also needs its person field set
     * before the link is stored.
     */
    @OneToMany(mappedBy = "person", cascade = CascadeType.ALL)
    private Set<IdCard> idCards = new HashSet<>();

    @Column(name = "PERSON_BIRTH_COUNTRY", length = 4000)
    private String birthCountry;

    @Column(name = "PERSON_BIRTH_PLACE", length = 4000)
    private String birthPlace;

    @Column(name = "PERSON_SALUTATION", length = 4000)
    private String salutation;

    @Column(name = "PERSON_MAIDEN_NAME", length = 4000)
    private String maidenName;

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

    public String getCitizenship() {
        return citizenship;
    }

    public void setCitizenship(String citizenship) {
        this.citizenship = citizenship;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public Date getTaxResidencyUntil() {
        return taxResidencyUntil;
    }

    public void setTaxResidencyUntil(Date taxResidencyUntil) {
        this.taxResidencyUntil = taxResidencyUntil;
    }

    public Organization getSelfEmployer() {
        return selfEmployer;
    }

    public void setSelfEmployer(Organization selfEmployer) {
        this.selfEmployer = selfEmployer;
    }

    public Set<IdCard> getIdCards() {
        return idCards;
    }

    /**
     * Replacing the whole set swaps the collection that Hibernate tracks. Cards dropped this way
     * are not deleted, because orphanRemoval is not set.
     */
    public void setIdCards(Set<IdCard> idCards) {
        this.idCards = idCards;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getMaidenName() {
        return maidenName;
    }

    public void setMaidenName(String maidenName) {
        this.maidenName = maidenName;
    }
}
