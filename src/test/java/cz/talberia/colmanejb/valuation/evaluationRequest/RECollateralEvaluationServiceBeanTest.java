/*
 * Calls getREAssetData on the bean, looked up by its EJB name rather than through the SOAP port,
 * once for a saved functional unit and once for an asset id that nothing carries. A hit returns OK
 * status and the unit with its asset id. A miss returns ERR, no unit and NON_EXISTENT_ASSET_ID as
 * the first error.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RECollateralEvaluationServiceBeanTest {

    /**
     * Only the asset id is set, and it is the sole input this lookup is given here.
     */
    private static GetREAssetDataRequest request(String assetId) {
        GetREAssetDataRequest request = new GetREAssetDataRequest();
        request.setAssetId(assetId);
        return request;
    }

    @Test
    public void assetDataIsExportedForAKnownUnitAndAnUnknownIdIsReportedAsAnError() throws Exception {
        RECollateralEvaluationService bean = ContainerTestSupport.lookup("RECollateralEvaluationServiceBean", RECollateralEvaluationService.class);
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("REV-FU-T5");
        ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());

        GetREAssetDataResponse found = bean.getREAssetData(request("REV-FU-T5"));
        assertEquals(CSServiceResult.OK, found.getStatus().getResult());
        assertEquals("REV-FU-T5", found.getFunctionalUnit().getAssetId());

        // The miss is checked on status, payload and error code together, so an ERR response that
        // still carried a unit would fail.
        GetREAssetDataResponse missing = bean.getREAssetData(request("REV-NONE-T5"));
        assertEquals(CSServiceResult.ERR, missing.getStatus().getResult());
        assertNull(missing.getFunctionalUnit());
        assertEquals("NON_EXISTENT_ASSET_ID", missing.getStatus().getErrors().getError().get(0).getCode());
    }
}
