package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdCard", propOrder = {"cardNumber", "cardType", "issuer", "primary", "validUntil"})
public class IdCard {

    @XmlElement(name = "cardNumber")
    protected String cardNumber;
    @XmlElement(name = "cardType")
    protected String cardType;
    @XmlElement(name = "issuer")
    protected String issuer;
    @XmlElement(name = "primary")
    protected Boolean primary;
    @XmlElement(name = "validUntil")
    protected XMLGregorianCalendar validUntil;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String value) {
        this.cardNumber = value;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String value) {
        this.cardType = value;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String value) {
        this.issuer = value;
    }

    public Boolean isPrimary() {
        return primary;
    }

    public void setPrimary(Boolean value) {
        this.primary = value;
    }

    public XMLGregorianCalendar getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(XMLGregorianCalendar value) {
        this.validUntil = value;
    }
}
