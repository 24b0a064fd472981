package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateAccountReservationResponse", propOrder = {"reservationReferenceNumber", "status"})
public class CreateAccountReservationResponse {

    @XmlElement(name = "reservationReferenceNumber")
    protected String reservationReferenceNumber;
    @XmlElement(name = "status")
    protected Status status;

    public String getReservationReferenceNumber() {
        return reservationReferenceNumber;
    }

    public void setReservationReferenceNumber(String value) {
        this.reservationReferenceNumber = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
