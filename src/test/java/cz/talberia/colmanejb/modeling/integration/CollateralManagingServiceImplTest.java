/*
 * Tests CollateralManagingServiceImpl through its SOAP port and over raw HTTP. An approved model
 * is activated, and a request without a source system reaches the client as the declared fault.
 * Posts with wrong or no Basic credentials get 401, while the WSDL answers 200. The static model
 * and activate helpers are package-visible and reused by CMSManagerBeanTest, so changing their
 * defaults (source system SB, state ACT) affects both classes.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingServiceFault;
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
        // The partner is saved first, so the model refers to the stored Person that save returns.
        model.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
        model.setApplicationNumber(appNo);
        model.setSourceSystemID("SB");
        model.setState(state);
        return crud.save(model, ContainerTestSupport.systemContext());
    }

    /**
     * Builds a request to move model appNo of cluid to state ACT from source system SB, the same
     * system model() stores.
     */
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
        // On success the errors are expected to be null, not merely an empty list.
        assertNull(response.getStatus().getErrors());
    }

    @Test
    public void aFaultReachesTheClientAsTheDeclaredFault() throws Exception {
        SetModelStateRequest withoutSourceSystem = activate("CMS-SOAP-FAULT", "CMS-SOAP-CLUID-FAULT");
        // Removing the source system is the input expected to make the service fail.
        withoutSourceSystem.setSourceSystem(null);

        try {
            ContainerTestSupport.soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class)
                    .setModelState(withoutSourceSystem);
            // This line is reached only if no fault was thrown; an exception of any other type
            // also fails the test by escaping the method.
            fail("a request without source system must fail");
        } catch (CollateralManagingServiceFault fault) {
            assertNotNull(fault.getMessage());
        }
    }

    @Test
    public void aCallWithWrongOrNoCredentialsIsRefusedWith401WhileTheWsdlStaysOpen() throws Exception {
        // The port is obtained and discarded; the calls below reach the endpoint address directly
        // with hand-built HTTP.
        ContainerTestSupport.soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class);
        // The port number comes from system property colman.wsPort and is 4204 when the property
        // is unset.
        String address = "http://127.0.0.1:" + System.getProperty("colman.wsPort", "4204") + "/colman-ejb/CollateralManagingServiceImpl";
        // A minimal envelope holding an empty SetModelStateRequest element; the assertions look
        // only at the status code, never at the body.
        String envelope = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
                + "<SetModelStateRequest xmlns='http://talberia.cz/backendservices/colman/collateralmanagingservice/v02_01'/>"
                + "</s:Body></s:Envelope>";

        // "esb:wrong" is sent as user esb with password wrong.
        assertEquals(401, post(address, envelope, "esb:wrong"));
        assertEquals(401, post(address, envelope, null));
        assertEquals(200, ((HttpURLConnection) new URL(address + "?wsdl").openConnection()).getResponseCode());
    }

    /**
     * Posts the envelope as UTF-8 XML, adding a Basic Authorization header only when credentials
     * are given as "user:password", and returns the HTTP status; getResponseCode returns 401 as a
     * value rather than throwing.
     */
    private static int post(String address, String envelope, String credentials) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        if (credentials != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode();
    }
}
