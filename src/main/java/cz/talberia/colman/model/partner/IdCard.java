/*
 * Maps one identity document of a person to a row of CMS_ID_CARD, holding its number, type,
 * issuer, expiry and a primary flag, and links it to its owner through the PERSON_ID foreign key.
 * Many cards may point at one person, and that person is loaded only when first read.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_ID_CARD")
public class IdCard extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PERSON_ID")
    private Person person;

    @Column(name = "CARD_NUMBER", length = 4000)
    private String cardNumber;

    @Column(name = "CARD_TYPE", length = 4000)
    private String cardType;

    /**
     * Boxed Boolean, so null (flag not set) stays distinct from false, and callers that unbox it
     * must handle null. The flag is stored as given and is not compared with the person's other
     * cards.
     */
    @Column(name = "PRIMARY_CARD")
    private Boolean primary;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_UNTIL")
    private Date validUntil;

    @Column(name = "ISSUER", length = 4000)
    private String issuer;

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public Boolean getPrimary() {
        return primary;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
