/*
 * Holds static helpers for approval states. One turns grouped state-count query rows into a map,
 * one recalculates and stores approval states for the collaterals, assets and loans of an
 * allocation graph, and one maps a modeling entity's state to the string the current model uses.
 */
package cz.talberia.colmanejb.util;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingEntity.State;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * This class keeps logic for recalculation of approvalState for affected entities in allocation graph
 */
public class ApprovalStateUtil {
	private static final String UPDATE_ASSET_BY_ID = "update CollateralAsset set approvalState = ? where id = ?";

	private ApprovalStateUtil(){
	}
	
	/**
	 * Expects rows of [state name, count as BigDecimal]. The three states start at zero, so a
	 * state with no row still reads 0: one row ("approved", 3) gives CREATED 0, proposed 0,
	 * approved 3. A name that is not a State constant makes valueOf throw
	 * IllegalArgumentException, and a later row for the same state overwrites an earlier count.
	 */
	public static Map<State, Long> transformResult(List<Object[]> result) {
		Map<State, Long> stateCountMap = Maps.newHashMap();
		
		stateCountMap.put(State.CREATED, 0l);
		stateCountMap.put(State.proposed, 0l);
		stateCountMap.put(State.approved, 0l);
		
		for (Object[] row : result) {
			State state = State.valueOf(row[0].toString());
			long count = ((BigDecimal) row[1]).longValue();
			
			stateCountMap.put(state, count);
		}
		
		return stateCountMap;
	}
	
	
	public static void calculateApprovalState(AllocationGraph graph, MethodExecutionContext ctx){
		
		CollateralAssetManager assetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
		CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
		BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
		CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
		
		for (Collateral collateral : graph.getCollaterals()) {
			// Each collateral is reloaded by id, and its recalculated state is saved on that
			// loaded instance rather than on the graph's object.
			collateral = collateralManager.find(Collateral.class, collateral.getId());
			
			// a collateral of the graph might not be saved yet
			if(collateral != null){
				collateral.setApprovalState(collateralManager.calculateApprovalState(collateral));
				crudManager.save(collateral, ctx, false, false);
			}			
		}
		
		// Assets are written with the update statement instead of being saved as entities, and
		// this loop does not set approvalState on the graph's asset objects.
		for (CollateralAsset collateralAsset : graph.getAssets()) {
			
			// bulk update
			crudManager.executeUpdate(UPDATE_ASSET_BY_ID, new Object[]{assetManager.calculateApprovalState(collateralAsset), collateralAsset.getId()} );  
		}
		
		for (BasicLoan basicLoan : graph.getLoans()) {
			
			// Loans are recalculated and saved on the graph's own instances without reloading; the
			// current limit approval state is recalculated only for active loans.
			basicLoan.setApprovalState(loanManager.calculateApprovalState(basicLoan));

			if(basicLoan.isActive()){
				basicLoan.setCurrentLimitApprovalState(loanManager.calculateCurrentLimitApprovalState(basicLoan));
			}
			
			crudManager.save(basicLoan, ctx, false, false);
		}
	}
	
	
	/**
	 * calculation according to current model
	 */
	public static String calculateApprovalSateByCurrentModel(ModelingEntity modelingEntity){
	    // CREATED state maps to "new", other states are returned as they are
		if(State.CREATED.toString().equals(modelingEntity.getState())) {
		  return "new";
		}

		return modelingEntity.getState();
	}
}
