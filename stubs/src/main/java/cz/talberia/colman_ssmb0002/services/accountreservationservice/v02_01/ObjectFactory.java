package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AccountIdentification createAccountIdentification() {
        return new AccountIdentification();
    }

    public CreateAccountReservationRequest createCreateAccountReservationRequest() {
        return new CreateAccountReservationRequest();
    }

    public CreateAccountReservationResponse createCreateAccountReservationResponse() {
        return new CreateAccountReservationResponse();
    }

    public ReservationDetails createReservationDetails() {
        return new ReservationDetails();
    }

    public UpdateAccountReservationRequest createUpdateAccountReservationRequest() {
        return new UpdateAccountReservationRequest();
    }

    public UpdateAccountReservationResponse createUpdateAccountReservationResponse() {
        return new UpdateAccountReservationResponse();
    }

    public UpdateRestraintDetails createUpdateRestraintDetails() {
        return new UpdateRestraintDetails();
    }
}
