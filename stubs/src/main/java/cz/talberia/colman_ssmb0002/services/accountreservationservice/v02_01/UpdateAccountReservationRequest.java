package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateAccountReservationRequest", propOrder = {"accountIdentification", "reservationDetails"})
public class UpdateAccountReservationRequest {

    @XmlElement(name = "accountIdentification")
    protected AccountIdentification accountIdentification;
    @XmlElement(name = "reservationDetails")
    protected UpdateRestraintDetails reservationDetails;

    public AccountIdentification getAccountIdentification() {
        return accountIdentification;
    }

    public void setAccountIdentification(AccountIdentification value) {
        this.accountIdentification = value;
    }

    public UpdateRestraintDetails getReservationDetails() {
        return reservationDetails;
    }

    public void setReservationDetails(UpdateRestraintDetails value) {
        this.reservationDetails = value;
    }
}
