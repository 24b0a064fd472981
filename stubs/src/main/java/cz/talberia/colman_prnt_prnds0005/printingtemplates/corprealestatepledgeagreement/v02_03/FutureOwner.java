package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Person;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FutureOwner", propOrder = {"cardNumber", "cardType", "futureOwnerClient", "futureOwnerClientOrder", "futureOwnerCoDebtor", "futureOwnerCoDebtorOrder", "person", "phoneNumber"})
public class FutureOwner {

    @XmlElement(name = "cardNumber")
    protected String cardNumber;
    @XmlElement(name = "cardType")
    protected String cardType;
    @XmlElement(name = "futureOwnerClient")
    protected Boolean futureOwnerClient;
    @XmlElement(name = "futureOwnerClientOrder")
    protected Integer futureOwnerClientOrder;
    @XmlElement(name = "futureOwnerCoDebtor")
    protected Boolean futureOwnerCoDebtor;
    @XmlElement(name = "futureOwnerCoDebtorOrder")
    protected Integer futureOwnerCoDebtorOrder;
    @XmlElement(name = "person")
    protected Person person;
    @XmlElement(name = "phoneNumber")
    protected String phoneNumber;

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

    public Boolean isFutureOwnerClient() {
        return futureOwnerClient;
    }

    public void setFutureOwnerClient(Boolean value) {
        this.futureOwnerClient = value;
    }

    public Integer getFutureOwnerClientOrder() {
        return futureOwnerClientOrder;
    }

    public void setFutureOwnerClientOrder(Integer value) {
        this.futureOwnerClientOrder = value;
    }

    public Boolean isFutureOwnerCoDebtor() {
        return futureOwnerCoDebtor;
    }

    public void setFutureOwnerCoDebtor(Boolean value) {
        this.futureOwnerCoDebtor = value;
    }

    public Integer getFutureOwnerCoDebtorOrder() {
        return futureOwnerCoDebtorOrder;
    }

    public void setFutureOwnerCoDebtorOrder(Integer value) {
        this.futureOwnerCoDebtorOrder = value;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person value) {
        this.person = value;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String value) {
        this.phoneNumber = value;
    }
}
