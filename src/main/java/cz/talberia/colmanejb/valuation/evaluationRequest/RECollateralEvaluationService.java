package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse;

import hu.appello.webdp.util.annotation.CustomEJBLookup;

import javax.ejb.Local;

/**
 * <p>
 * Local service for real estate collateral evaluation requests.
 * </p>
 */
@Local
@CustomEJBLookup(ejbModule = "cscollateral-ejb")
public interface RECollateralEvaluationService {

    /**
     * @param requestData
     * @param requestDataId
     * @return
     * @throws Exception
     */
    PushEvaluationStateResponse pushEvaluationState( PushEvaluationStateRequest requestData, Long requestDataId ) throws Exception;

    /**
     * @param requestData
     * @return
     * @throws Exception
     */
    GetREAssetDataResponse getREAssetData( GetREAssetDataRequest requestData ) throws Exception;
}
