/*
 * Drives the collateral modelling service's allocateCollaterals over SOAP, using the asynchronous
 * service bean to plant stored requests and responses. setUp sets the system context thread-local
 * before the lookups, and tearDown clears it. The first two tests cover request-uuid handling: a
 * stored response is replayed, and a uuid that is still pending is refused. The last test builds
 * to-be models twice through createToBeModel, then checks which loans the second call keeps and
 * how they are flagged in the database.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Client;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Clients;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingService;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ENAllocateCollateralsDataProjection;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.SourceSystem;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.UpdateLoan;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.UpdateLoans;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralModelingServiceImplTest {

    private AsynchronousCollateralModelingService async;
    private CollateralModellingService port;

    @Before
    public void setUp() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        async = ContainerTestSupport.lookup("AsynchronousCollateralModelingService", AsynchronousCollateralModelingService.class);
        port = ContainerTestSupport.soapPort(CollateralModelingServiceImpl.class, CollateralModellingService.class);
    }

    @After
    public void tearDown() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void aStoredRequestUuidAnswersWithTheStoredResponse() throws Throwable {
        // saveRequest registers the uuid and saveResponse attaches the answer, so the request that
        // follows finds a completed entry.
        async.saveRequest("cms-soap-uuid-1");
        AllocateCollateralsResponse stored = new AllocateCollateralsResponse();
        stored.setApplication("APP-CMS-SOAP");
        async.saveResponse("cms-soap-uuid-1", stored);

        AllocateCollateralsRequest request = new AllocateCollateralsRequest();
        // Only the stored uuid is set, so a matching application value shows that the stored
        // response came back instead of a newly computed one.
        request.setStoredRequestUuid("cms-soap-uuid-1");

        assertEquals("APP-CMS-SOAP", port.allocateCollaterals(request).getApplication());
    }

    @Test
    public void aRequestUuidThatIsStillPendingIsRejectedAsDuplicate() throws Throwable {
        // No response is saved, so the uuid stays pending; a uuid different from the first test's
        // keeps the two tests apart.
        async.saveRequest("cms-soap-uuid-2");

        AllocateCollateralsRequest request = new AllocateCollateralsRequest();
        request.setRequestUuid("cms-soap-uuid-2");

        assertEquals("REQUEST_UUID_DUPLICITY",
                port.allocateCollaterals(request).getStatus().getErrors().getError().get(0).getCode());
    }

    /**
     * Loans come in groups of four strings: evidence number, logical product code, currency and
     * risk value. For example, "TBM-1", "LOAN01", "CZK", "100000" gives one CZK loan with risk
     * value 100000. A length that is not a multiple of four runs past the array end and throws.
     */
    private static Client client(String cluid, String... loans) {
        Client client = new Client();
        client.setCluid(cluid);
        client.setUpdateLoans(new UpdateLoans());
        for (int i = 0; i < loans.length; i += 4) {
            UpdateLoan loan = new UpdateLoan();
            loan.setEvidenceNumber(loans[i]);
            loan.setSourceSystem(new SourceSystem());
            // Each loan is given source system CPS, and below, false for flexible overdraft and
            // for both inclusion flags.
            loan.getSourceSystem().setSystemId("CPS");
            loan.setLogicalProductCode(loans[i + 1]);
            loan.setLoanCurrency(loans[i + 2]);
            loan.setRiskValue(new BigDecimal(loans[i + 3]));
            loan.setFlexibleOverdraft(false);
            loan.setIncludeInCollateralSheet(false);
            loan.setIncludeInProposedModel(false);
            client.getUpdateLoans().getUpdateLoan().add(loan);
        }
        return client;
    }

    /** createToBeModel with the legal view for the clients, answered over SOAP; the loan numbers of its to-be view. */
    private List<String> createToBeModel(Client... clients) throws Throwable {
        AllocateCollateralsRequest request = new AllocateCollateralsRequest();
        request.setCreateToBeModel(true);
        request.setComputeLegalStructure(true);
        request.setComputeToBeModel(true);
        // Only computation is requested; proposing and collateral sheet generation are switched
        // off.
        request.setProposeToBeModel(false);
        request.setGenerateCollateralSheetDocument(false);
        request.setDataAttributesProjection(ENAllocateCollateralsDataProjection.BASIC);
        request.setClients(new Clients());
        request.getClients().getClient().addAll(Arrays.asList(clients));
        AllocateCollateralsResponse response = port.allocateCollaterals(request);
        // The first error message, or null when there are no errors, becomes the assertion
        // message, so a failure shows what the service reported.
        assertEquals(response.getStatus().getErrors() == null ? null : response.getStatus().getErrors().getError().get(0).getMessage(),
                CSServiceResult.OK, response.getStatus().getResult());
        // Sorting the evidence numbers makes the comparison independent of the order in which the
        // view lists the loans.
        return response.getToBeCollateralsView().getLoans().getLoan().stream().map(l -> l.getInstanceId().getEvidenceNumber()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void createToBeModelWithNewLoansAnswersWithTheModelsHoldingThem() throws Throwable {
        // The first call sends client 1001 with TBM-1 and TBM-2 and client 2001 with TBM-3, so the
        // to-be view holds all three loans.
        assertEquals(Arrays.asList("TBM-1", "TBM-2", "TBM-3"), createToBeModel(client("1001", "TBM-1", "LOAN01", "CZK", "100000", "TBM-2", "OVERDRAFT", "CZK", "50000"),
                client("2001", "TBM-3", "LOAN01", "EUR", "20000")));
        // The client's modelled loan that the second request leaves out is removed from its model.
        assertEquals(Arrays.asList("TBM-1"), createToBeModel(client("1001", "TBM-1", "LOAN01", "CZK", "100000")));
        // Loans made for a model are modelled ones.
        assertEquals(Arrays.asList(true, true), ContainerTestSupport.crud().runJPQLQuery(
                "select l.virtual from BasicLoan l where l.loanNumber in ('TBM-1', 'TBM-3') order by l.loanNumber"));
    }
}
