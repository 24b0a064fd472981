/*
 * Supplies the save and delete operations that the business method framework runs for cost and
 * revenue entities. Saving a realization revenue first reconciles its other-loan splits. Splits
 * that are flagged deleted or have no amount are dropped, and the rest copy the parent's shared
 * fields and add "loanNumber: amount" to the parent's description. The parent is then persisted,
 * and the surviving splits after it. Deletion fires a workout-overview rule before the entity is
 * removed.
 */
package cz.talberia.colmanejb.partner;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.businessmethod.BaseDeleteMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.slf4j.MDC;

@BusinessMethodContainer(businessEntityClass = CostAndRevenue.class)
public class CostAndRevenueBusinessMethods {

	public static final String COLL_ACTIVATED_STATE = "activated";
	public static final String COLL_PREACTIVATED_STATE = "preactivated";
	private static final String COLLATERAL_ACTIVATED_TERMINATE_TRANSITION = "activated-to-terminated";
	private static final String COLLATERAL_PREACTIVATED_TERMINATE_TRANSITION = "preactivated-to-terminated";

	/**
	 * Looked up once per container instance; the delete operation uses the inherited
	 * getCrudManager instead.
	 */
	private final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

	/**
	 * Save entity
	 */
	@BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
	WebdpOperationMethod<CostAndRevenue, CostAndRevenue> save() {
		return new WebdpOperationMethod<CostAndRevenue, CostAndRevenue>("saveBusinessEntityMethod") {
			private static final long serialVersionUID = 1L;

            @Override
			protected CostAndRevenue doProcess(CostAndRevenue entity) {
				 // Stores the execution context in a thread-local before any persistence call in
				 // this method.
				 MethodExecutionContextTreadLocal.set(getExecutionContext());
                 
				 if (entity instanceof RealizationRevenue) { 
					 RealizationRevenue realizationRevenue = (RealizationRevenue) entity;
					 StringBuilder description = new StringBuilder();
					 // A null deleted flag on the parent becomes false before saving.
					 if (realizationRevenue.getDeleted() == null) {
						 realizationRevenue.setDeleted(false);
					 }
					 //get splitting revenue list first
					 for (RealizationRevenue elem : new ArrayList<RealizationRevenue>(realizationRevenue.getOtherLoanSplits())) {
						 // The loop walks a copy of the splits, so removing one from the live
						 // collection does not disturb the iteration. A split is dropped when its
						 // flag is true or its amount is null, so a split with a null amount and
						 // deleted false is still removed.
						 if ((elem.getDeleted() != null && elem.getDeleted()) || elem.getAmount() == null) {
							 //delete split
							 realizationRevenue.getOtherLoanSplits().remove(elem);
							 // A split that was never persisted has no id, so it is only detached
							 // from the parent and not deleted in the database.
							 if (elem.getId() != null) {
								 crudManager.delete(elem, getExecutionContext());
							 }
						 } else {
							 // A split with no state gets its base audit fields set; for a split
							 // that has a state, the parent's last time and last user are stamped
							 // from the current time and the userName MDC entry.
							 if (elem.getState() == null) {
								 EntityUtil.setBaseFields((AuditedEntity) elem);
							 } else {
								 entity.setLastTime(new Date());
								 entity.setLastUser(MDC.get("userName"));
							 }
							 // Each kept split is forced to not deleted and takes the parent's
							 // transition, dates, currency, asset and other realization fields, so
							 // edits made on the parent carry over to every split.
							 elem.setDeleted(false);
							 elem.setLastTransition(realizationRevenue.getLastTransition());
							 elem.setAccountedDate(realizationRevenue.getAccountedDate());
							 elem.setDecisionDate(realizationRevenue.getDecisionDate());
							 elem.setNote(realizationRevenue.getNote());
							 elem.setReceivedByBank(realizationRevenue.getReceivedByBank());
							 elem.setWorkoutType(realizationRevenue.getWorkoutType());
							 elem.setCurrency(realizationRevenue.getCurrency());
							 elem.setFxRateOnAccountingDate(realizationRevenue.getFxRateOnAccountingDate());
							 elem.setAdministrator(realizationRevenue.getAdministrator());
							 elem.setRealizationDate(realizationRevenue.getRealizationDate());
							 elem.setRevenueType(realizationRevenue.getRevenueType());
							 elem.setSalePrice(realizationRevenue.getSalePrice());
							 elem.setAsset(realizationRevenue.getAsset());
							 elem.setTitleOfRealization(realizationRevenue.getTitleOfRealization());
							 // For splits on loans L1 and L2 with amounts 100 and 50 this yields
							 // "L1: 100, L2: 50". Each kept split must have a loan, or
							 // getLoanNumber fails.
							 if (description.length() > 0) {
								 description.append(", ");
							 }
							 description.append(elem.getLoan().getLoanNumber());
							 description.append(": ");
							 description.append(elem.getAmount());
						 }
					 }

					 entity.setDescription(description.toString());
				 }

				 // The parent is persisted before any of its splits.
				 crudManager.save((AuditedEntity) entity, getExecutionContext());

				 //then save splitting list, new created revenus will have ids saved and all is ok
				 if (entity instanceof RealizationRevenue) {
					 RealizationRevenue realizationRevenue = (RealizationRevenue) entity;
					 // Saves the splits that survived reconciliation; for other cost and revenue
					 // types only the parent is saved.
					 for (RealizationRevenue elem : new ArrayList<RealizationRevenue>(realizationRevenue.getOtherLoanSplits())) {
						 crudManager.save((AuditedEntity) elem, getExecutionContext());
					 }
				 }
				 return entity;
			}
		};
	}

	/**
	 * Delete entity
	 */
	@BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
	WebdpOperationMethod<Void, CostAndRevenue> delete() {
		return new BaseDeleteMethod<CostAndRevenue>("deleteBusinessEntityMethod") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doDelete(CostAndRevenue entity) {
				RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
				RuleFiringContextImpl ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(getExecutionContext());
				
				// The rule receives an empty custom variable map.
				Map<String, Object> customVariables = Maps.newHashMap();
				ruleContext.setCustomVariables(customVariables);
		    	
	    		// The rule runs first, while the entity still exists, and the delete follows.
	    		ruleExecutor.fireRule("CalculateWorkoutOverviewDataOnDelete", (BusinessEntityHolder) entity, ruleContext);

		    	getCrudManager().delete(entity, getExecutionContext());
			}			
		};
	}

}
