/*
 * Tests the request/response store of the asynchronous allocation service, keyed by a request
 * uuid. saveRequest registers a uuid; loadResponse then answers one of four ways: a
 * PROCESSING_NOT_FINISHED error code until saveResponse stores a response, the stored response
 * once it exists, UNKNOWN_REQUEST_UUID for a uuid never saved, and a rethrow of a failure stored
 * by saveThrowable.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

public class AsynchronousCollateralModelingServiceTest {

    /**
     * Looked up afresh in setUp for each test.
     */
    private AsynchronousCollateralModelingService service;

    @Before
    public void setUp() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        service = ContainerTestSupport.lookup("AsynchronousCollateralModelingService", AsynchronousCollateralModelingService.class);
    }

    @After
    public void tearDown() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void requestIsPendingUntilItsResponseIsSavedThenTheResponseIsLoaded() throws Throwable {
        // Once a request is registered but has no response yet, loading it gives an error code
        // instead of an exception.
        service.saveRequest("uuid-async-1");
        assertEquals("PROCESSING_NOT_FINISHED", errorCode(service.loadResponse("uuid-async-1")));

        AllocateCollateralsResponse response = new AllocateCollateralsResponse();
        response.setApplication("APP-ASYNC");
        // After the response is stored under the same uuid, loadResponse returns it, with the
        // application "APP-ASYNC" intact.
        service.saveResponse("uuid-async-1", response);

        assertEquals("APP-ASYNC", service.loadResponse("uuid-async-1").getApplication());
        // A uuid that was never saved is answered with its own error code.
        assertEquals("UNKNOWN_REQUEST_UUID", errorCode(service.loadResponse("uuid-async-unknown")));
    }

    @Test
    public void savedFailureIsRethrownOnLoad() throws Throwable {
        service.saveRequest("uuid-async-2");
        // The failure is stored in place of a response for this uuid.
        service.saveThrowable("uuid-async-2", new IllegalStateException("allocation broke"));
        try {
            service.loadResponse("uuid-async-2");
            fail("the stored failure must be rethrown");
        } catch (Throwable thrown) {
            // causeOf finds the IllegalStateException in the thrown chain; its message and exact
            // class must be those stored, not a subclass or wrapper.
            IllegalStateException cause = ContainerTestSupport.causeOf(thrown, IllegalStateException.class);
            assertEquals("allocation broke", cause.getMessage());
            assertSame(IllegalStateException.class, cause.getClass());
        }
    }

    /**
     * Takes the code of the first business error in the response status; it expects a status that
     * holds at least one error.
     */
    private static String errorCode(AllocateCollateralsResponse response) {
        return response.getStatus().getErrors().getError().get(0).getCode();
    }
}
