/*
 * Provides two operations on an evaluation request to the webdp business-method framework, each
 * built as an anonymous WebdpOperationMethod whose doProcess receives the request and returns it.
 * The save operation returns the request unchanged. The collateral activation operation first
 * gathers the request's non-matching items whose asset item id equals the id of one of its
 * collateral asset items. It then passes the request and those items to EvaluationRequestManager's
 * acceptValuationMerge before returning the request.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.valuation.NotMachingItem;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

/**
 * The Class EvaluationRequestBusinessMethods.
 */
@BusinessMethodContainer(businessEntityClass = EvaluationRequest.class)
public class EvaluationRequestBusinessMethods {

    /**
     * Save.
     *
     * @return the webdp operation method
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50")
    WebdpOperationMethod<EvaluationRequest, EvaluationRequest> save() {
        return new WebdpOperationMethod<EvaluationRequest, EvaluationRequest>("saveBusinessEntityMethod") {
            @Override
            protected EvaluationRequest doProcess(EvaluationRequest request) {
                return request;
            }
        };
    }

    /**
     * Collateral activation post function.
     * Accepts the valuation merge with the non matching items of the request's collateral asset items.
     * @return the webdp operation method
     */
    @BusinessMethodDescriptor(methodKey = "collateralActivationPostFunction", type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/accept")
    WebdpOperationMethod<EvaluationRequest, EvaluationRequest> collateralActivationPostFunction() {
        return new WebdpOperationMethod<EvaluationRequest, EvaluationRequest>("saveBusinessEntityMethod") {
            @Override
            protected EvaluationRequest doProcess(EvaluationRequest request) {
                // The list starts empty, so acceptValuationMerge still runs with an empty list
                // when either collection is null or nothing matches.
                List<NotMachingItem> itemsToMerge = Lists.newArrayList();
                if (null != request.getCollateralAssetItems()) {
                    for (CollateralAssetItem item : request.getCollateralAssetItems()) {
                        if (request.getNonMatchingItems() != null) {
                            for (NotMachingItem notMach : request.getNonMatchingItems()) {
                                // A non-matching item is added once for each collateral item with
                                // the same id; for example, two collateral items that both have id
                                // 5 add that item twice.
                                if (notMach.getAssetItem().getId().equals(item.getId())) {
                                    itemsToMerge.add(notMach);
                                }
                            }
                        }
                    }
                }
                // The manager EJB is looked up through EJBHelper on every call and receives the
                // current execution context, with Boolean.TRUE as the final argument.
                EJBHelper.getInstance().getEjb(EvaluationRequestManager.class).acceptValuationMerge(request, itemsToMerge, getExecutionContext(), Boolean.TRUE);
                return request;
            }
        };
    }
}
