/*
 * Exercises the CMSManagerBean EJB's setModelState directly through a bean lookup, using the model
 * and activate helpers of CollateralManagingServiceImplTest to build data and requests. setUp puts
 * the system context into the thread-local before the lookup, and tearDown clears it so it does
 * not stay on the thread. One test expects three refusals and the other expects an approved model
 * to be activated.
 */
package cz.talberia.colmanejb.modeling.integration;

import static cz.talberia.colmanejb.modeling.integration.CollateralManagingServiceImplTest.activate;
import static cz.talberia.colmanejb.modeling.integration.CollateralManagingServiceImplTest.model;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateResponse;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CMSManagerBeanTest {

    private CMSManager manager;

    @Before
    public void setUp() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        manager = ContainerTestSupport.lookup("CMSManagerBean", CMSManager.class);
    }

    @After
    public void tearDown() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Asserts that the response is ERR and returns the code of its first error; a response with an
     * empty error list throws instead of returning.
     */
    private static String errorCode(SetModelStateResponse response) {
        assertEquals(CSServiceResult.ERR, response.getStatus().getResult());
        return response.getStatus().getErrors().getError().get(0).getCode();
    }

    @Test
    public void activationIsRefusedForAnUnknownModelAForeignCluidAndAModelNotApproved() throws Exception {
        model("CMS-MGR-1", "CMS-MGR-CLUID-1", ModelingEntity.State.proposed.name());

        // The one proposed model makes each call fail a different check: an application number
        // with no model, a cluid that does not match the model's, and then a matching model whose
        // state is not approved.
        assertEquals("MODEL_DOES_NOT_EXIST", errorCode(manager.setModelState(activate("CMS-MGR-404", "CMS-MGR-CLUID-1"))));
        assertEquals("MODEL_WITH_DIFFERENT_CLUID", errorCode(manager.setModelState(activate("CMS-MGR-1", "CMS-MGR-OTHER"))));
        assertEquals("MODEL_STATE_NOT_APPROVED", errorCode(manager.setModelState(activate("CMS-MGR-1", "CMS-MGR-CLUID-1"))));
    }

    @Test
    public void aModelOfAColmanApplicationIsActivated() throws Exception {
        ModelingEntity model = model("CMS-MGR-2", "CMS-MGR-CLUID-2", ModelingEntity.State.approved.name());
        // model() stores source system SB, so the field is cleared and the entity saved again
        // before a request that names system COLMAN instead.
        model.setSourceSystemID(null);
        ContainerTestSupport.crud().save(model, ContainerTestSupport.systemContext());
        SetModelStateRequest request = activate("CMS-MGR-2", "CMS-MGR-CLUID-2");
        request.getSourceSystem().setSystemId("COLMAN");

        assertEquals(CSServiceResult.OK, manager.setModelState(request).getStatus().getResult());
    }
}
