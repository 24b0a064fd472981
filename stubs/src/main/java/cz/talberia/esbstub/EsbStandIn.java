package cz.talberia.esbstub;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * Stand-in for the ESB (stubs/): publishes the outbound services the code calls with
 * {@link Endpoint} on this machine, each at the address in
 * {@code integration.<Service>.destinationURL} of the application properties ({@link EsbAddress}).
 * The services answer from the request and from the records kept in memory ({@link EsbRecords},
 * loaded from {@code stubs/esb-standin-data.txt}), with the contract's errors where a record is
 * missing. A service whose address is missing or not on 127.0.0.1/localhost is not published.
 */
public final class EsbStandIn {

    private static EsbRecords records;
    private static final List<Endpoint> ENDPOINTS = new ArrayList<>();

    private EsbStandIn() {
    }

    /** The stand-in services, one implementor per contract. */
    static List<Object> implementors() {
        List<Object> list = new ArrayList<>();
        // partner, user and loan data
        list.add(new PersonServiceStandIn());
        list.add(new OrganizationServiceStandIn());
        list.add(new EssoGroupServiceStandIn());
        list.add(new PartyRelationshipServiceStandIn());
        list.add(new PersonAlertServiceStandIn());
        list.add(new OrganizationAlertServiceStandIn());
        list.add(new PersonServicingServiceStandIn());
        list.add(new OrganizationServicingServiceStandIn());
        list.add(new IAMServiceStandIn());
        list.add(new UserAuthorizationInfoServiceStandIn());
        list.add(new ClientRatingServiceStandIn());
        list.add(new CorporateRequirementServiceStandIn());
        list.add(new LoanAndCollateralStandIn());
        // other outbound services
        list.add(new REEvaluationSteeringServiceStandIn());
        list.add(new NotificationQueueNotificationStandIn());
        list.add(new DocumentServiceStandIn());
        list.add(new RecordServiceStandIn());
        list.add(new KNProxyServiceStandIn());
        list.add(new AccountReservationServiceStandIn());
        list.add(new DynamicCaseServiceStandIn());
        list.add(new ColmanCgpServiceStandIn());
        // printing services (package printing)
        list.add(new cz.talberia.esbstub.printing.PrintingServiceStandIn());
        list.add(new cz.talberia.esbstub.printing.DocxManagementStandIn());
        return list;
    }

    /** Publishes the stand-in services once; later calls do nothing. */
    public static synchronized void start() {
        if (records != null) {
            return;
        }
        List<Object> implementors = implementors();
        records = EsbRecords.load();
        for (Object implementor : implementors) {
            String port = implementor.getClass().getAnnotation(WebService.class).endpointInterface();
            String address;
            try {
                address = EsbAddress.of(Class.forName(port));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (address == null) {
                continue;
            }
            String host = URI.create(address).getHost();
            if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                ENDPOINTS.add(Endpoint.publish(address, implementor));
            }
        }
    }

    /** Stops the published services. */
    public static synchronized void stop() {
        for (Endpoint endpoint : ENDPOINTS) {
            endpoint.stop();
        }
        ENDPOINTS.clear();
        records = null;
    }

    static synchronized EsbRecords records() {
        if (records == null) {
            throw new IllegalStateException("the ESB stand-in is not started");
        }
        return records;
    }
}
