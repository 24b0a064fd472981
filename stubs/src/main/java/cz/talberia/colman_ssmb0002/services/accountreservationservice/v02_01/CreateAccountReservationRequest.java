package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateAccountReservationRequest", propOrder = {"accountIdentification", "reservationDetails"})
public class CreateAccountReservationRequest {

    @XmlElement(name = "accountIdentification")
    protected AccountIdentification accountIdentification;
    @XmlElement(name = "reservationDetails")
    protected ReservationDetails reservationDetails;

    public AccountIdentification getAccountIdentification() {
        return accountIdentification;
    }

    public void setAccountIdentification(AccountIdentification value) {
        this.accountIdentification = value;
    }

    public ReservationDetails getReservationDetails() {
        return reservationDetails;
    }

    public void setReservationDetails(ReservationDetails value) {
        this.reservationDetails = value;
    }
}
