/*
 * Supplies the save and delete operations that the business method framework runs for DC cost and
 * revenue entities. Saving a DC realization revenue first prunes its other-loan splits that are
 * flagged deleted or have no amount. The remaining splits copy the parent's shared fields, and
 * their loan ids and amounts are joined into the parent's description. The parent is saved, then
 * the surviving splits. Deletion fires a workout-overview rule and then removes the entity.
 */
package cz.talberia.colmanejb.partner;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.workout.DCCostAndRevenue;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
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

@BusinessMethodContainer(businessEntityClass = DCCostAndRevenue.class)
public class DCCostAndRevenueBusinessMethods {

	/**
	 * Looked up once per container instance; the delete operation uses the inherited
	 * getCrudManager instead.
	 */
	private final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

	/**
	 * Save entity
	 */
	@BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
	WebdpOperationMethod<DCCostAndRevenue, DCCostAndRevenue> save() {
		return new WebdpOperationMethod<DCCostAndRevenue, DCCostAndRevenue>("saveBusinessEntityMethod") {
			private static final long serialVersionUID = 1L;

            @Override
			protected DCCostAndRevenue doProcess(DCCostAndRevenue entity) {
				 // Stores the execution context in a thread-local before any persistence call in
				 // this method.
				 MethodExecutionContextTreadLocal.set(getExecutionContext());
                 
				 if (entity instanceof DCRealizationRevenue) { 
					 DCRealizationRevenue realizationRevenue = (DCRealizationRevenue) entity;
					 StringBuilder description = new StringBuilder();
					 // A null deleted flag on the parent becomes false before saving.
					 if (realizationRevenue.getDeleted() == null) {
						 realizationRevenue.setDeleted(false);
					 }
					 //get splitting revenue list first
					 for (DCRealizationRevenue elem : new ArrayList<DCRealizationRevenue>(realizationRevenue.getOtherLoanSplits())) {
						 // The loop walks a copy of the splits so that removal from the live
						 // collection is allowed. A split is dropped when its flag is true or its
						 // amount is null.
						 if ((elem.getDeleted() != null && elem.getDeleted()) || elem.getAmount() == null) {
							 //delete split
							 realizationRevenue.getOtherLoanSplits().remove(elem);
							 // An unsaved split has no id, so it is only detached from the parent,
							 // with no database delete.
							 if (elem.getId() != null) {
								 crudManager.delete(elem, getExecutionContext());
							 }
						 } else {
							 // A split without an id gets its base audit fields set; for an
							 // already saved split, the parent's last time and last user are
							 // stamped from the current time and the userName MDC entry.
							 if (elem.getId() == null) {
								 EntityUtil.setBaseFields((AuditedEntity) elem);
							 } else {
								 entity.setLastTime(new Date());
								 entity.setLastUser(MDC.get("userName"));
							 }
							 // Each kept split is forced to not deleted and takes the parent's
							 // transition, dates, currency, asset and other realization fields.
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
							 // Two splits on loans with ids 7 and 9 and amounts 100 and 50 give
							 // "7: 100, 9: 50". Each kept split must have a loan.
							 if (description.length() > 0) {
								 description.append(", ");
							 }
							 description.append(elem.getLoan().getLoanId());
							 description.append(": ");
							 description.append(elem.getAmount());
						 }
					 }
					 // Set on the cast reference, which is the same object as entity.
					 realizationRevenue.setDescription(description.toString());
				 }

				 // The parent is persisted before its splits.
				 crudManager.save((AuditedEntity) entity, getExecutionContext());

				 //then save splitting list, new created revenus will have ids saved and all is ok
				 if (entity instanceof DCRealizationRevenue) {
					 DCRealizationRevenue realizationRevenue = (DCRealizationRevenue) entity;
					 // Saves the splits that survived pruning; other DC cost and revenue types
					 // save only the parent.
					 for (DCRealizationRevenue elem : new ArrayList<DCRealizationRevenue>(realizationRevenue.getOtherLoanSplits())) {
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
	WebdpOperationMethod<Void, DCCostAndRevenue> delete() {
		return new BaseDeleteMethod<DCCostAndRevenue>("deleteBusinessEntityMethod") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doDelete(DCCostAndRevenue entity) {
				RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
				RuleFiringContextImpl ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(getExecutionContext());
				
				Map<String, Object> customVariables = Maps.newHashMap();
				// The rule receives an empty custom variable map.
				ruleContext.setCustomVariables(customVariables);
		    	
	    		// The rule runs while the entity still exists, and the delete follows.
	    		ruleExecutor.fireRule("CalculateWorkoutOverviewDataOnDelete", (BusinessEntityHolder) entity, ruleContext);

		    	getCrudManager().delete(entity, getExecutionContext());
			}			
		};
	}
}
