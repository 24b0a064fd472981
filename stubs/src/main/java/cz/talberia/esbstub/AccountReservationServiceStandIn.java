package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountIdentification;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountReservationService;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.CreateAccountReservationRequest;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.CreateAccountReservationResponse;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.ReservationDetails;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateAccountReservationRequest;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateAccountReservationResponse;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateRestraintDetails;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the account reservation service. It keeps blockages on the
 * "account" records (keyed {@code prefix-number}, prefix empty when there is none): create adds a
 * "blockage" record under a new numeric reference number, update changes it, and an update whose
 * end date lies before today deletes it. Unknown accounts or references give the contract's errors.
 */
@WebService(endpointInterface = "cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountReservationService",
        targetNamespace = "http://talberia.cz/colman_ssmb0002/services/accountreservationservice/v02_01",
        serviceName = "AccountReservationService", portName = "AccountReservationServicePort")
public class AccountReservationServiceStandIn extends EsbService implements AccountReservationService {

    private final AtomicLong nextReference = new AtomicLong(100001);

    public AccountReservationServiceStandIn() {
        EsbRecords.kind("account", AccountIdentification.class);
        EsbRecords.kind("blockage", ReservationDetails.class);
    }

    private static String key(AccountIdentification account) {
        return (account.getAccountPrefix() == null ? "" : account.getAccountPrefix()) + "-" + account.getAccountNumber();
    }

    @Override
    public CreateAccountReservationResponse createAccountReservation(CreateAccountReservationRequest request) {
        CreateAccountReservationResponse response = new CreateAccountReservationResponse();
        AccountIdentification account = request.getAccountIdentification();
        ReservationDetails details = request.getReservationDetails();
        if (account == null || records().one("account", key(account), AccountIdentification.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "Account", account == null ? null : key(account)));
        } else if (details == null || details.getOperationType() == null || details.getBlockageStartDate() == null) {
            response.setStatus(EsbStatus.error(Status.class, "INVALID_RESERVATION", "operation type and start date are required"));
        } else if (details.getTransactionAmount() != null && details.getTransactionAmount().signum() < 0) {
            response.setStatus(EsbStatus.error(Status.class, "INVALID_AMOUNT", "the amount must not be negative"));
        } else {
            String reference = String.valueOf(nextReference.getAndIncrement());
            records().add("blockage", reference, details);
            records().add("accountOfBlockage", reference, key(account));
            response.setReservationReferenceNumber(reference);
            response.setStatus(EsbStatus.ok(Status.class));
        }
        return response;
    }

    @Override
    public UpdateAccountReservationResponse updateAccountReservation(UpdateAccountReservationRequest request) {
        UpdateAccountReservationResponse response = new UpdateAccountReservationResponse();
        UpdateRestraintDetails update = request.getReservationDetails();
        String reference = update == null ? null : update.getReservationReferenceNumber();
        ReservationDetails blockage = records().one("blockage", String.valueOf(reference), ReservationDetails.class);
        AccountIdentification account = request.getAccountIdentification();
        if (blockage == null || account == null || !key(account).equals(records().one("accountOfBlockage", reference, String.class))) {
            response.setStatus(EsbStatus.notFound(Status.class, "AccountReservation", reference));
            return response;
        }
        response.setReservationReferenceNumber(reference);
        if (update.getBlockageEndDate() != null && update.getBlockageEndDate().toGregorianCalendar().toZonedDateTime().toLocalDate().isBefore(LocalDate.now())) {
            records().remove("blockage", reference);
            records().remove("accountOfBlockage", reference);
        } else {
            if (update.getBlockageStartDate() != null) {
                blockage.setBlockageStartDate(update.getBlockageStartDate());
            }
            if (update.getBlockageEndDate() != null) {
                blockage.setBlockageEndDate(update.getBlockageEndDate());
            }
            if (update.getTransactionAmount() != null) {
                blockage.setTransactionAmount(update.getTransactionAmount());
            }
            if (update.getTransactionCurrency() != null) {
                blockage.setTransactionCurrency(update.getTransactionCurrency());
            }
            if (update.getPayeeNote() != null) {
                blockage.setPayeeNote(update.getPayeeNote());
            }
        }
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
