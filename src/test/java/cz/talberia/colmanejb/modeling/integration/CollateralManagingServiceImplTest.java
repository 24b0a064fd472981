package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SourceSystem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.enumerations.ENModelState;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralManagingServiceImplTest {

    /** A model of the given state for application appNo from source system SB, owned by cluid. */
    static ModelingEntity model(String appNo, String cluid, String state) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = new Person();
        partner.setCluid(cluid);
        ModelingEntity model = new ModelingEntity();
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setApplicationNumber(appNo);
        model.setSourceSystemID("SB");
        model.setState(state);
        return crud.save(model, ContainerTestSupport.systemContext());
    }

    static SetModelStateRequest activate(String appNo, String cluid) {
        SetModelStateRequest request = new SetModelStateRequest();
        request.setApplicationNumber(appNo);
        request.setCluid(cluid);
        SourceSystem system = new SourceSystem();
        system.setSystemId("SB");
        request.setSourceSystem(system);
        request.setState(ENModelState.ACT);
        return request;
    }

    @Test
    public void activatingAnApprovedModelAnswersOk() throws Exception {
        model("CMS-SOAP-1", "CMS-SOAP-CLUID-1", ModelingEntity.State.approved.name());

        SetModelStateResponse response = ContainerTestSupport
                .soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class)
                .setModelState(activate("CMS-SOAP-1", "CMS-SOAP-CLUID-1"));

        assertEquals(CSServiceResult.OK, response.getStatus().getResult());
        assertNull(response.getStatus().getErrors());
    }
}
