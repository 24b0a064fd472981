/*
 * Supplies the save and delete operations that the business-method framework runs for third-party
 * pledges; each descriptor method returns an anonymous base method whose doSave or doDelete holds
 * the logic. Save passes the pledge to refreshAssetWithSave on the collateral asset batch manager
 * and returns its result, while delete reloads the pledge through fetchThirdPartyPledge and
 * afterwards refreshes its collateral asset. In both paths the property certificate entry is saved
 * by its own CrudManager call.
 */
package cz.talberia.colmanejb.thirdpartypledge;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;

import hu.appello.webdp.ejb.businessmethod.BaseDeleteMethod;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = ThirdPartyPledge.class)
public class ThirdPartyPledgeBusinessMethods {

	/**
	 * Looked up through EJBHelper when the container object is constructed, and shared by both
	 * operations.
	 */
	protected final CollateralAssetBatchManager collateralAssetBatchManager = EJBHelper.getInstance()
																	   .getEjb(CollateralAssetBatchManager.class);
	
	@BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
	WebdpOperationMethod<ThirdPartyPledge, ThirdPartyPledge> save(){
		return new BaseSaveMethod<ThirdPartyPledge, ThirdPartyPledge>("saveBusinessEntityMethod") {
			@Override
			protected ThirdPartyPledge doSave(ThirdPartyPledge thirdPartyPledge) {
				
				
				ThirdPartyPledger pledger = thirdPartyPledge.getThirdPartyPledger();
				// new pledge: unlink the pledger, save both separately, then link them again
				
				if(thirdPartyPledge.getId() == null && pledger != null){

					pledger.setThirdPartyPledge(null);
					thirdPartyPledge.setThirdPartyPledger(null);
					
					// With both references cleared, the pledge is saved on its own. An existing
					// pledger is not saved again, and the flush writes pending changes before the
					// two sides are linked again.
					getCrudManager().save(thirdPartyPledge, getExecutionContext());
					
					if(pledger.getId() == null){
						getCrudManager().save(pledger, getExecutionContext());
					}
					getCrudManager().getEntityManager().flush();
					pledger.setThirdPartyPledge(thirdPartyPledge);
					thirdPartyPledge.setThirdPartyPledger(pledger);
				}
				
				// A deposit asset is swapped for the instance CrudManager finds by the same id
				// before the refresh.
				if(thirdPartyPledge.getCollateralAsset() instanceof DepositAsset){
					thirdPartyPledge.setCollateralAsset(EJBHelper.getInstance()
							 .getEjb(CrudManager.class).find(DepositAsset.class, thirdPartyPledge.getCollateralAsset().getId()));
				}
				
				// From here on the returned pledge is used, so the property certificate entry
				// saved below is the one on the refreshed result, not on the argument.
				ThirdPartyPledge thirdPartyPledgeResult = collateralAssetBatchManager.refreshAssetWithSave(thirdPartyPledge);
				// property certificate entry
				if(thirdPartyPledgeResult.getPropertyCertificateEntry() != null ){
					getCrudManager().save(thirdPartyPledgeResult.getPropertyCertificateEntry(), getExecutionContext());
				}
				
				return thirdPartyPledgeResult;
			}

		};
	}	
	
	@BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
	WebdpOperationMethod<Void, ThirdPartyPledge> delete(){
		return new BaseDeleteMethod<ThirdPartyPledge>("deleteBusinessEntityMethod") {
			@Override
			protected void doDelete(ThirdPartyPledge thirdPartyPledge) {
				thirdPartyPledge = collateralAssetBatchManager.fetchThirdPartyPledge(thirdPartyPledge);
				// The entry is not deleted here; only its link to the pledge is removed and saved
				// before the pledge itself is deleted.
				if(thirdPartyPledge.getPropertyCertificateEntry() != null){
					// detach the property certificate entry before deleting the pledge
					thirdPartyPledge.getPropertyCertificateEntry().setThirdPartyPledge(null);
					getCrudManager().save(thirdPartyPledge.getPropertyCertificateEntry(), getExecutionContext());
				}
				getCrudManager().delete(thirdPartyPledge, getExecutionContext());
				// The asset is read from the pledge returned by fetchThirdPartyPledge, which the
				// in-memory object still holds after the delete call.
				collateralAssetBatchManager.refreshAssetWithSave(thirdPartyPledge.getCollateralAsset());
			}
			
		};
	}	
	
}
