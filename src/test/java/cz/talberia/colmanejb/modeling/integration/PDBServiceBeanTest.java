/*
 * Calls the PDBServiceBean's service method directly with requests built to fail validation, and
 * checks the full list of error codes it returns. Only the compute-legal-structure flag and the
 * client cluids vary between requests.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Client;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Clients;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.modeling.PDBService;

public class PDBServiceBeanTest {

    private PDBService service;

    @Before
    public void setUp() throws Exception {
        service = ContainerTestSupport.lookup("PDBServiceBean", PDBService.class);
    }

    /**
     * Clients is set only when cluids are given, so request(false) has every compute flag off and
     * no clients at all.
     */
    private static AllocateCollateralsRequest request(boolean legalStructure, String... cluids) {
        AllocateCollateralsRequest request = new AllocateCollateralsRequest();
        request.setComputeLegalStructure(legalStructure);
        request.setComputeToBeModel(false);
        request.setProposeToBeModel(false);
        request.setGenerateCollateralSheetDocument(false);
        if (cluids.length > 0) {
            request.setClients(new Clients());
            for (String cluid : cluids) {
                Client client = new Client();
                client.setCluid(cluid);
                request.getClients().getClient().add(client);
            }
        }
        return request;
    }

    private List<String> errorCodes(AllocateCollateralsRequest request) throws Exception {
        // The service gets an empty set and the system context; the result must be ERR, and every
        // error code is returned in order.
        AllocateCollateralsResponse response = service.service(request, new HashSet<>(), ContainerTestSupport.systemContext());
        assertEquals(CSServiceResult.ERR, response.getStatus().getResult());
        return response.getStatus().getErrors().getError().stream().map(e -> e.getCode()).collect(Collectors.toList());
    }

    @Test
    public void aRequestWithoutViewAndWithoutFiltersIsRejectedWithBothErrors() throws Exception {
        // Both codes are expected in this order, so validation reports the missing view and the
        // missing filters together rather than stopping at the first.
        assertEquals(Arrays.asList("VIEW_NOT_CHOSEN", "WRONG_FILTERS"), errorCodes(request(false)));
    }

    @Test
    public void theSameCluidTwiceIsRejected() throws Exception {
        // Legal structure is switched on, so the only error left is the repeated cluid.
        assertEquals(Arrays.asList("DUPLICATED_CLUID"), errorCodes(request(true, "PDB-DUP-1", "PDB-DUP-1")));
    }
}
