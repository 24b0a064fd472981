/*
 * Exposes save and delete operations for FunctionalUnitSharedItemsImp records as business methods,
 * each built on demand as an anonymous operation object. Saving hands the record to the collateral
 * asset batch manager's refreshAssetWithSave. Deleting reloads the record, removes it through the
 * CRUD manager in the caller's execution context, and then refreshes and saves the functional unit
 * that owned it.
 */
package cz.talberia.colmanejb.functionalunit;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;

import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = FunctionalUnitSharedItemsImp.class)
public class FunctionalUnitSharedItemsImpBusinessMethods {

    private CrudManager crudManager;
    private FunctionalUnitManager functionalUnitManager;
    protected final CollateralAssetBatchManager collateralAssetBatchManager;

    /**
     * Collaborators are looked up through EJBHelper each time an instance is constructed, so they
     * are already set before any operation object is created.
     */
    public FunctionalUnitSharedItemsImpBusinessMethods() {
        this.crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        this.functionalUnitManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);
        this.collateralAssetBatchManager = EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class);
    }

    /**
     * The methodKey here and the name passed to the operation object are the same string; keep
     * them equal when renaming.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<FunctionalUnitSharedItemsImp, FunctionalUnitSharedItemsImp> save() {
        return new BaseSaveMethod<FunctionalUnitSharedItemsImp, FunctionalUnitSharedItemsImp>("saveBusinessEntityMethod") {
            @Override
            protected FunctionalUnitSharedItemsImp doSave(FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp) {
                // The saved result is whatever refreshAssetWithSave returns, so callers should use
                // it rather than the instance they passed in.
                return collateralAssetBatchManager.refreshAssetWithSave(functionalUnitSharedItemsImp);
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<Void, FunctionalUnitSharedItemsImp> delete() {
        return new WebdpOperationMethod<Void, FunctionalUnitSharedItemsImp>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp) {
                // The parameter is replaced by the fetched record, and both the delete and the
                // owner lookup below use that instance.
                functionalUnitSharedItemsImp = collateralAssetBatchManager.fetchFunctionalUnitSharedItemsImp(functionalUnitSharedItemsImp);
                crudManager.delete(functionalUnitSharedItemsImp, getExecutionContext());
                // Runs after the delete, so the owning functional unit is refreshed and saved once
                // the item is gone; the owner is read from the record already held.
                collateralAssetBatchManager.refreshAssetWithSave(functionalUnitSharedItemsImp.getFunctionalUnit());
                return null;
            }
        };
    }

}
