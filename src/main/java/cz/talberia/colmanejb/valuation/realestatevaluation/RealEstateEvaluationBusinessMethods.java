/*
 * Runs the "unlinkREValuation" business operation for real-estate evaluations. It reloads the
 * evaluation and refuses "H" types. It then checks that at least one valid valuation exists and
 * applies month rules to the asset's actual valuation. Finally it unlinks the evaluation alone, or
 * every active evaluation that shares its evaluation ID on the same asset. The shared field
 * currentDate is set inside the operation before any month check reads it, so that order must be
 * kept.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;

import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;

import org.joda.time.DateTime;

@BusinessMethodContainer(businessEntityClass = RealEstateEvaluation.class)
public class RealEstateEvaluationBusinessMethods {

	@EJB
	private EvaluationRequestManager requestManager =  EJBHelper.getInstance().getEjb(EvaluationRequestManager.class);
	
	@EJB
	private ValuationManager valuationManager =  EJBHelper.getInstance().getEjb(ValuationManager.class);
	
	@EJB
	private CrudManager crudManager =  EJBHelper.getInstance().getEjb(CrudManager.class);	

    /**
     * The reference moment for month checks. Only unlinkREValuation's process sets it, and each
     * run overwrites it, so isInCurrentMonth is meaningful only after that assignment.
     */
    private DateTime currentDate;
	
	/**
	 * Returns true if evaluation's 'evaluationFinishedDate' is in the same month as currently.
	 * If 'evaluationFinishedDate' is null, true is returned, because just finished.
	 * 
	 * @param realEstateEvaluation
	 * @return
	 */
	private boolean isInCurrentMonth(RealEstateEvaluation realEstateEvaluation) {
	    
		    if (realEstateEvaluation == null || realEstateEvaluation.getEvaluationFinishedDate() == null)
	            return true;
		    
	        // Joda wraps the stored date in the default time zone, so the month and year below are
	        // read in that zone.
	        DateTime evaluationFinishedDate = new DateTime(realEstateEvaluation.getEvaluationFinishedDate());
	        
	        // Both month and year must match: month 3 of one year against month 3 of the next year
	        // gives false.
	        if (evaluationFinishedDate.getMonthOfYear() == currentDate.getMonthOfYear()
	                    && evaluationFinishedDate.getYear() == currentDate.getYear()) {
	            return true;
	        } else {
	            return false;
	        }
	        
	}
	
	
	/**
	 * Registers the operation under key "unlinkREValuation" for RealEstateEvaluation entities in
	 * the business-method framework.
	 */
	@BusinessMethodDescriptor(methodKey="unlinkREValuation", type=BusinessMethodType.OPERATION, nameUniv="cscollateral/unlinkREValuation")
	WebdpBusinessMethod<RealEstateEvaluation, RealEstateEvaluation> unlinkREValuation() {
		// Each call builds a new anonymous method object, but all of them share this container's
		// fields, including currentDate.
		return new WebdpBusinessMethod<RealEstateEvaluation, RealEstateEvaluation>("unlinkREValuation") {
		
			@Override
			protected RealEstateEvaluation process(RealEstateEvaluation businessEntity) {
			    
                // Stores the execution context in the thread-local holder before any manager call
                // on this thread.
                MethodExecutionContextTreadLocal.set(getExecutionContext());
				
				// Replaces the incoming entity with an eagerly loaded copy, so its collateral
				// asset and that asset's valuations can be read below.
				businessEntity = requestManager.findEager(businessEntity);
				
				// Any evaluation type starting with "H" is refused before anything is counted or
				// changed.
				if (businessEntity.getEvaluationType() != null && businessEntity.getEvaluationType().startsWith("H")) {
                    throw new ValidationException("cscollateral/cannotDeleteHValuationErrMsg", false);
                }
				
				Integer evaluationsCount = valuationManager.getValidValuationsCount(businessEntity.getId());
				// A null count is treated like zero: with no valid valuation there is nothing to
				// unlink.
				if (evaluationsCount == null || evaluationsCount < 1) {
					throw new ValidationException("cscollateral/valuationDeleteErrMsg", false);
				} else {
				    // Must come before the first isInCurrentMonth call below, which compares
				    // against this moment.
				    currentDate = new DateTime();
				    CollateralAsset asset = crudManager.find(CollateralAsset.class, businessEntity.getCollateralAsset().getId());
                    // Uses entity equals to tell whether this evaluation is the asset's current
                    // actual valuation; an asset with no actual valuation gives false.
                    boolean isActualEvaluation = asset.getActualValuation() != null 
                                                        && asset.getActualValuation().equals(businessEntity); 
                    boolean isEvaluationInCurrentMonth = isInCurrentMonth(businessEntity);
				    
				    
				    // The actual valuation may be unlinked only if it finished in the current
				    // month; a null finish date counts as current.
				    if (isActualEvaluation && !isEvaluationInCurrentMonth) {
				        throw new ValidationException("cscollateral/EMSG447", false);
				    }
				    
					// Without an evaluation ID only this entity is unlinked, always with the FALSE
					// flag.
					if (businessEntity.getEvaluationId() == null) {
						// Je to dana revizna lista
					    
				        requestManager.unlinkREValuation(businessEntity, Boolean.FALSE, getExecutionContext());
					} else {
						// Treba zistit ake revizne listy su napojene na tento evaluation ID
					    CrudManager crudManager  = EJBHelper.getInstance().getEjb(CrudManager.class);
					    // Selects every evaluation sharing this evaluation ID on the same asset,
					    // except types "H" and "W1". Under JPQL null comparison, rows with a null
					    // type do not match either.
					    String sql = "select ree "
					                    + "from RealEstateEvaluation ree "
					                    + "where ree.evaluationId = ? "
					                    + "and ree.collateralAsset.id = ? "
					                    + "and ree.evaluationType <> ? "
					                    + "and ree.evaluationType <> ?";
					    List<RealEstateEvaluation> evaluations = crudManager.runJPQLQuery(sql, RealEstateEvaluation.class
                                                                                      , new Object[]{businessEntity.getEvaluationId()
                                                                                                   , businessEntity.getCollateralAsset().getId()
                                                                                                   , "H"
                                                                                                   , "W1"});
					    // Counts the siblings that will really be unlinked: active ones plus this
					    // entity whatever its state. Example: three rows, one inactive and not
					    // this entity, give a count of 2.
					    int evaluationsToDeleteSize = 0;
	                    for (RealEstateEvaluation evaluation : evaluations) {
	                        
	                        if (!RealEstateEvaluation.State.ACTIVE.toString().equals(evaluation.getState())
	                                && !evaluation.getId().equals(businessEntity.getId()))
	                            continue;
	                        
	                        // If this entity is the actual valuation, every counted sibling must
	                        // also have finished this month.
	                        if (isActualEvaluation) {
	                            if (!isInCurrentMonth(evaluation)) {
	                                throw new ValidationException("cscollateral/EMSG447", false);
	                            }
	                        } else if (asset.getActualValuation() != null 
	                                        && asset.getActualValuation().equals(evaluation)) {
	                            
	                            if (!isInCurrentMonth(evaluation) || !isEvaluationInCurrentMonth) {
	                                throw new ValidationException("cscollateral/EMSG447", false);
	                            }
	                            
	                        }
	                        
	                        evaluationsToDeleteSize++;
	                    }
					    
					    // Reads valuations from the eagerly loaded entity's asset, not from the
					    // asset found above.
					    Set<Evaluation> allValuations = businessEntity.getCollateralAsset().getValuations();
					    int validValuationsCount = 0;
					    for (Evaluation evaluation : allValuations) {
					        // Counts the asset's valid valuations, meaning active ones or this
					        // entity, excluding types "H" and "W1". A null type is not in that
					        // list, so it is counted.
					        if (RealEstateEvaluation.State.ACTIVE.toString().equals(evaluation.getState())
					                                        || (evaluation.getId().equals(businessEntity.getId()))) {
					            String type = evaluation.getEvaluationType();
					            if (!Arrays.asList("H","W1").contains(type)) {
					                validValuationsCount++;
					            }
					        }
					    }
					    
					    // At least one valid valuation must remain. With 2 valid and 2 to unlink
					    // the request is refused; with 3 valid it proceeds.
					    if (validValuationsCount <= evaluationsToDeleteSize) {
					        throw new ValidationException("cscollateral/valuationDeleteErrMsg", false);
					    }
						
						// Only the first sibling of type T1, T2, T5 or T6, in query result order,
						// is unlinked with TRUE. Example: types T2, T5, X1 get TRUE, FALSE, FALSE.
						Boolean deleteREV = Boolean.TRUE;
						Set <String> deleteREVTypes = Sets.newHashSet("T1","T2","T5","T6");
						for (RealEstateEvaluation evaluation : evaluations) {
						    
						    // Uses the same filter as the counting loop, so exactly the counted
						    // siblings are unlinked.
						    if (!RealEstateEvaluation.State.ACTIVE.toString().equals(evaluation.getState())
						            && !evaluation.getId().equals(businessEntity.getId()))
						        continue;
						    
							if (deleteREVTypes.contains(evaluation.getEvaluationType())) {
								requestManager.unlinkREValuation(evaluation, deleteREV, getExecutionContext());
								deleteREV = Boolean.FALSE;
							}
							else {
								requestManager.unlinkREValuation(evaluation, Boolean.FALSE, getExecutionContext());
							}
						}
					}
				}
				// Returns the reloaded entity, not the instance that was passed in.
				return businessEntity;
			}
		};
	}
	
}
