/*
 * Calls the partner merge/split SOAP endpoint through a port from the test container and checks
 * that an empty request is answered with result OK and no error list.
 */
package cz.talberia.colmanejb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitRequest;
import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitResponse;
import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitService;
import cz.talberia.colman_default.bom.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PartnerMergeSplitServiceImplTest {

    @Test
    public void mergeSplitNoticeIsAnsweredWithAnOkStatus() throws Exception {
        PartnerMergeSplitService endpoint = ContainerTestSupport.soapPort(PartnerMergeSplitServiceImpl.class, PartnerMergeSplitService.class);

        // The request is sent with no fields set.
        PartnerMergeSplitResponse response = endpoint.partnerMergeSplit(new PartnerMergeSplitRequest());

        assertEquals(CSServiceResult.OK, response.getStatus().getResult());
        // On success the errors are null, not an empty list.
        assertNull(response.getStatus().getErrors());
    }
}
