package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingService;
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
        async.saveRequest("cms-soap-uuid-1");
        AllocateCollateralsResponse stored = new AllocateCollateralsResponse();
        stored.setApplication("APP-CMS-SOAP");
        async.saveResponse("cms-soap-uuid-1", stored);

        AllocateCollateralsRequest request = new AllocateCollateralsRequest();
        request.setStoredRequestUuid("cms-soap-uuid-1");

        assertEquals("APP-CMS-SOAP", port.allocateCollaterals(request).getApplication());
    }

    @Test
    public void aRequestUuidThatIsStillPendingIsRejectedAsDuplicate() throws Throwable {
        async.saveRequest("cms-soap-uuid-2");

        AllocateCollateralsRequest request = new AllocateCollateralsRequest();
        request.setRequestUuid("cms-soap-uuid-2");

        assertEquals("REQUEST_UUID_DUPLICITY",
                port.allocateCollaterals(request).getStatus().getErrors().getError().get(0).getCode());
    }
}
