/*
 * Registers save and delete operations for collateral asset items with the business method
 * framework, using three EJBs looked up in the constructor. Save publishes the execution context
 * to a thread local, then handles the item by runtime type. Movable and security items are saved
 * through the batch manager's refresh-with-save. Real estate items are saved, re-read to copy
 * their technical key into the real estate ID, saved again and checked for functional unit
 * duplicity. Delete reloads the item, removes it, refreshes its parent asset and runs the same
 * duplicity check.
 */
package cz.talberia.colmanejb.assetitem;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.PledgedCompanyShareOAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;

/**
 * Business Methods for CollateralAssetItem
 */
@BusinessMethodContainer(businessEntityClass = CollateralAssetItem.class)
public class CollateralAssetItemBusinessMethods {

  private CrudManager crudManager;

  protected final CollateralAssetBatchManager collateralAssetBatchManager;

  protected final FunctionalUnitManager functionalUnitManager;

  public CollateralAssetItemBusinessMethods() {
    crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    collateralAssetBatchManager = EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class);
    functionalUnitManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);
  }

  @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
  WebdpOperationMethod<CollateralAssetItem, CollateralAssetItem> save() {
    return new WebdpOperationMethod<CollateralAssetItem, CollateralAssetItem>("saveBusinessEntityMethod") {

      @Override
      protected CollateralAssetItem doProcess(CollateralAssetItem collateralAssetItem) {
        // Set before any branch runs, so calls made later on this thread can read the context
        // without it being passed in.
        MethodExecutionContextTreadLocal.set(getExecutionContext());

        // The instanceof tests run in order, so an item matching several types takes the first
        // matching branch.
        if (collateralAssetItem instanceof MovableAssetItem) {
          //method includes save
          collateralAssetItem = collateralAssetBatchManager.refreshAssetWithSave(collateralAssetItem);
        } else if (collateralAssetItem instanceof RealEstateAssetItem) {
          collateralAssetItem = (CollateralAssetItem) crudManager.save((AuditedEntity) collateralAssetItem, getExecutionContext());
          // Re-reads the saved row by the returned ID; if the find returns null, the second save
          // is skipped, but the duplicity check still runs.
          final RealEstateAssetItem realEstateAssetItem = crudManager.find(RealEstateAssetItem.class, collateralAssetItem.getId());
          if (realEstateAssetItem != null) {
            realEstateAssetItem.setRealEstateID(realEstateAssetItem.getTechnicalKey());
            crudManager.save((AuditedEntity) realEstateAssetItem, getExecutionContext());
          }
          // Runs after both saves; a ValidationException thrown here propagates out of the
          // operation.
          functionalUnitDuplicityCheck(collateralAssetItem, getExecutionContext());
        } else if (collateralAssetItem instanceof PledgedCompanyShareOAI) {
          //check for new transient companies
          if (((PledgedCompanyShareOAI) collateralAssetItem).getPledgedCompany() != null
                  && ((PledgedCompanyShareOAI) collateralAssetItem).getPledgedCompany().getId() != null
                  && ((PledgedCompanyShareOAI) collateralAssetItem).getPledgedCompany().getId() == -1) {
            ((PledgedCompanyShareOAI) collateralAssetItem).getPledgedCompany().setId(null);
          }
          // Only the pledged company's ID is changed before this plain crud save; the batch
          // manager is not involved.
          collateralAssetItem = (CollateralAssetItem) crudManager.save((AuditedEntity) collateralAssetItem, getExecutionContext());
        } else if (collateralAssetItem instanceof SecurityAssetItem) {
          SecurityEmitter securityEmitter = ((SecurityAssetItem) collateralAssetItem).getItemEmitter();
          // Uses the same -1-to-null reset as for pledged companies, applied to the emitter; a
          // null emitter or ID is left unchanged.
          if (securityEmitter != null && securityEmitter.getId() != null && securityEmitter.getId() == -1) {
            //check for new transient companies
            securityEmitter.setId(null);
          }
          //delete isin when not publicly traded
          final Boolean publiclyTraded = ((SecurityAssetItem) collateralAssetItem).getSecurityPubliclyTraded();
          // A null flag counts as not publicly traded, so both null and false clear the ISIN; only
          // TRUE keeps it.
          if (publiclyTraded == null || !publiclyTraded) {
            ((SecurityAssetItem) collateralAssetItem).setIsin(null);
          }
          collateralAssetItem = collateralAssetBatchManager.refreshAssetWithSave(collateralAssetItem);
        } else {

          // Any other item type is stored with a plain crud save and no extra processing.
          collateralAssetItem = (CollateralAssetItem) crudManager.save((AuditedEntity) collateralAssetItem, getExecutionContext());
        }
        // Returns the instance produced by the save or refresh, not necessarily the object passed
        // in.
        return collateralAssetItem;

      }
    };

  }

  @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
  WebdpOperationMethod<Void, CollateralAssetItem> delete() {
    return new WebdpOperationMethod<Void, CollateralAssetItem>("deleteBusinessEntityMethod") {
      @Override
      protected Void doProcess(CollateralAssetItem assetItem) {
        // Works on the fetched copy, so both the delete and the getAsset call below act on that
        // copy.
        assetItem = collateralAssetBatchManager.fetchCollateralAssetItem(assetItem);
        crudManager.delete((AuditedEntity) assetItem, getExecutionContext());

        // After the item is removed, its parent asset is refreshed and saved.
        collateralAssetBatchManager.refreshAssetWithSave(assetItem.getAsset());
        // Has no effect unless the deleted item is a real estate item.
        functionalUnitDuplicityCheck(assetItem, getExecutionContext());

        return null;
      }
    };
  }

  /**
   * A null result from the validation means no duplicity was found; a non-null ValidationException
   * is thrown, which aborts the calling operation.
   */
  private void functionalUnitDuplicityCheck(CollateralAssetItem collateralAssetItem, MethodExecutionContext executionContext) {
    if (collateralAssetItem instanceof RealEstateAssetItem) {
      ValidationException error = functionalUnitManager.functionalUnitDuplicityValidation(collateralAssetItem, executionContext);
      if (error != null) {
        throw error;
      }
    }
  }

}
