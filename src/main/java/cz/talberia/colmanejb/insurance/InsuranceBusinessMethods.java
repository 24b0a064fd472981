/*
 * Registers the save, delete, replace and partner-role operations for Insurance entities, each
 * built by a factory method as an anonymous WebdpOperationMethod. Saving first reconciles the
 * insurance's monitorings and, unless the insurance is a replace, attaches an insurance company
 * chosen through a code list; afterSave then links the insurance into its collateral assets and
 * has the batch manager refresh them. Deleting fetches the insurance, deletes it and refreshes
 * each asset it held. The managers held in fields are looked up through EJBHelper once per
 * instance and shared by all the operations.
 */
package cz.talberia.colmanejb.insurance;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.Set;

import javax.persistence.FlushModeType;

import org.hibernate.Hibernate;

@BusinessMethodContainer(businessEntityClass = Insurance.class)
public class InsuranceBusinessMethods {

  /**
   * batch manager for updating collateral assets
   */
  protected final CollateralAssetBatchManager collateralAssetBatchManager;
  protected final CodeListManager codeListManager;
  protected final InsuranceManager insuranceManager;
  /**
   * Looked up when the instance is created, before the constructor body runs; simpleReplace uses
   * this field, while save goes through the inherited getCrudManager().
   */
  private CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
	/**
	 * Used by replaceByCopy to run the "create" transition on the copied insurance.
	 */
	private StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
	private BusinessEntityManager entityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);

  /**
   * creates a new instance, looking up the required managers
   */
  public InsuranceBusinessMethods() {
    // All three final managers are resolved here, so every operation built by this instance shares
    // the same manager references.
    collateralAssetBatchManager = EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class);
    codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    insuranceManager = EJBHelper.getInstance().getEjb(InsuranceManager.class);
  }


  @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
  WebdpOperationMethod<Insurance, Insurance> save() {
    return new BaseSaveMethod<Insurance, Insurance>("saveBusinessEntityMethod") {
      @Override
      protected Insurance doProcess(Insurance businessEntityHolder) {
        return super.doProcess(businessEntityHolder);
      }
      
      // Called from the BaseSaveMethod flow; the steps below run in order, because the monitoring
      // list must already hold the right instances before the insurance and its company are saved.
      @Override
      protected Insurance doSave(Insurance insurance) {
        
        // create new insuranceMonitoring if monitoring type = passive && (there is no actual monitoring || its nextMonitoringDate is filled)
        if (Insurance.MonitoringTypes.PASSIVE.equals(insurance.getMonitoringType()) && (insurance.getActualMonitoring() == null || insurance.getActualMonitoring().getNextMonitoringDate() != null)) {
          InsuranceMonitoring insuranceMonitoring = EJBHelper.getInstance().getEjb(InsuranceManager.class).createInsuranceMonitoring(true);
          insuranceMonitoring.setInsuranceOfActual(insurance);
          insurance.setActualMonitoring(insuranceMonitoring);
          insuranceMonitoring.setInsurance(insurance);
          insurance.getInsuranceMonitorings().add(insuranceMonitoring);
        }
        
        // when the first save of insurance contains the actual monitoring id, copy this monitoring to this uow
        if (insurance.getId() == null && insurance.getActualMonitoring() != null && insurance.getActualMonitoring().getId() != null && !insurance.isReplace()) {
          // Swaps the incoming monitoring object for one loaded by its id through the crud
          // manager, so that later steps work with the stored instance.
          insurance.setActualMonitoring(getCrudManager().find(InsuranceMonitoring.class, insurance.getActualMonitoring().getId()));
        }
        
        // fresh -> uow
        for (InsuranceMonitoring monitoring : insurance.getFreshInsuranceMonitorings()) {
          // Fresh monitorings without an id are not added here; only those with an id are reloaded
          // and added to the list.
          if (monitoring.getId() != null) {
            insurance.getInsuranceMonitorings().add(getCrudManager().find(InsuranceMonitoring.class, monitoring.getId()));
          }
        }
        
        // find insuranceMonitoring with ID = actualMonitoring.Id -> replace it with actualMonitoring
        if (insurance.getActualMonitoring() != null && insurance.getActualMonitoring().getId() != null) {
          InsuranceMonitoring insuranceMonitoring = insurance.getActualMonitoring();
          InsuranceMonitoring insuranceMonitoringInList = null;
          // This is a linear search by id, and the first list entry with the same id wins.
          for (InsuranceMonitoring monitoring : insurance.getInsuranceMonitorings()) {
            if (insuranceMonitoring.getId().equals(monitoring.getId())) {
              insuranceMonitoringInList = monitoring;
              break;
            }
          }
          
          // When no list entry has the actual monitoring's id, the list is left as it is and the
          // actual monitoring is not added here.
          if (insuranceMonitoringInList != null) {
            // replace, but do NOT delete
            insurance.getInsuranceMonitorings().remove(insuranceMonitoringInList);
            insurance.getInsuranceMonitorings().add(insuranceMonitoring);
          }
        }
        
        // ok, we have monitorings, let's add the insurance companies
        if (!insurance.isReplace()) {
          // getInsuranceCompany returns null when the selection is missing, is the "OTH" element,
          // or has not changed. In that case no company is saved.
          InsuranceCompany insuranceCompany = getInsuranceCompany(insurance, getExecutionContext());
          if (insuranceCompany != null) {
            // first save to get the Id
            if (insurance.getId() == null) {
              // The insurance company references the insurance, so a new insurance is saved first
              // so that it has an id before the company is linked and saved.
              getCrudManager().save(insurance, getExecutionContext());
            }
            insuranceCompany.setInsurance(insurance);
            getCrudManager().save((AuditedEntity<?>)insuranceCompany, getExecutionContext());
            // set
            insurance.setInsuranceCompany(insuranceCompany);
          }
        }
        
        return insurance;
      }
      
      /**
       * add the selected collateralAssets, if the inssurance is not an active replace
       * @param entity
       */
      protected void afterSave(Insurance entity) {
      	// The steps below run only when the insurance is not a replace. Assets whose insurance
      	// collection is not yet loaded are skipped, so the lazy collection is not loaded here. In
      	// each loaded collection the entity is added, and then every entry with a null id is
      	// removed. For example, a set holding the saved entity and an unsaved copy keeps only the
      	// saved entity.
      	if (!entity.isReplace()) {
      		for (CollateralAsset asset : entity.getAssets()) {
      			if (Hibernate.isInitialized(asset.getInsurances())) {
      				asset.getInsurances().add(entity);
      				Set<Insurance> sameInsuranceNullId = Sets.newHashSet();
      				for (Insurance insuranceCAsset : asset.getInsurances()) {
      					if (insuranceCAsset.getId() == null) {
      						sameInsuranceNullId.add(insuranceCAsset);
      					}
      				}
      				
      				asset.getInsurances().removeAll(sameInsuranceNullId);
      			}
      		}
      		
      		// Flushes the pending asset links to the database before the batch manager refreshes
      		// the assets.
      		getCrudManager().getEntityManager().flush();
      		
      		
      		collateralAssetBatchManager.refreshAssetWithSave(entity);
          getCrudManager().getEntityManager().flush();
          // The inherited afterSave runs only in this non-replace branch.
          super.afterSave(entity);
          
          
        } else {
        	// For a replace, the id is set to -1, and both the flushes and super.afterSave are
        	// skipped.
        	entity.setId(-1L);
        }
      }
    };
  }
  
  @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
  WebdpOperationMethod<Void, Insurance> delete() {
    return new WebdpOperationMethod<Void, Insurance>("deleteBusinessEntityMethod") {
      /**
       * delete the insurance
       * @param entity
       */
      protected Void doProcess(Insurance entity) {

        // The fetched instance replaces the argument, and its asset collection is what the refresh
        // loop below reads after the delete.
        entity = collateralAssetBatchManager.fetchInsurance(entity);
        EJBHelper.getInstance().getEjb(CrudManager.class).delete(entity, getExecutionContext());
        
        // refresh assets, if any
        if (CollectionUtils.isNotEmpty(entity.getAssets())) {
        	for (CollateralAsset asset : entity.getAssets()) {
        		collateralAssetBatchManager.refreshAssetWithSave(asset);
        	}
        }
        
        return null;
      }
    };
  }
  
  /**
   * Reads the selected code from the dynamic field "insuranceCompanyCB" and resolves it in the
   * CBCOL_InsuranceCompany code base. The method returns null when that element is not found or
   * equals the "OTH" element. Otherwise a company is looked up for a new insurance, for one with
   * no company, or for one whose current company code differs from the selection. For example,
   * with company code A stored and A selected again, the result is null; if B is selected, the
   * manager lookup runs.
   */
  protected InsuranceCompany getInsuranceCompany(Insurance entity, MethodExecutionContext executionContext) {
    String insuranceCompanyCB = (String)entity.getDynamicFieldMap().get("insuranceCompanyCB");
    
    CodeElement other = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_InsuranceCompany", "OTH", "cscollateral");
    CodeElement elem = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_InsuranceCompany", insuranceCompanyCB, "cscollateral");
    if (elem != null && !elem.equals(other)){
    	if (entity.getId() == null
    			|| entity.getInsuranceCompany() == null
    			|| entity.getInsuranceCompany() != null && !insuranceCompanyCB.equals(entity.getInsuranceCompany().getInsuranceCompany())){
    	  InsuranceCompany insuranceCompany = insuranceManager.getInsuranceCompanyByInsuranceCompanyCodeElement(entity, elem, executionContext);
    	  return insuranceCompany;
    	}
    }
    
    return null;
  }
  
  @BusinessMethodDescriptor(methodKey = "Replace_Insurance", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/Insurance/Replace")
  protected WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>> simpleReplace() {
    return new WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>>("Replace_Insurance") {
      @Override
      protected AuditedEntity<?> doProcess(AuditedEntity<?> entity) {
      	// The old insurance is taken from the transition context as it was before saving, and it
      	// is this old insurance that the operation returns.
      	Insurance oldInsurance = ((Insurance) getExecutionContext().getTransitionExecutionContext().getEntityBeforeSave());
      	Insurance newInsurance = ((Insurance)entity);

      	// Clears the persistence context, then switches the flush mode to COMMIT so that nothing
      	// is flushed while replaceInsurance runs. The previous mode is restored afterwards.
      	crudManager.getEntityManager().clear();
      	FlushModeType flushMode = crudManager.getEntityManager().getFlushMode();
      	crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

      	// let the batch manager replace the insurance, flushing only on commit meanwhile
      	collateralAssetBatchManager.replaceInsurance(newInsurance, getExecutionContext());
      	crudManager.getEntityManager().setFlushMode(flushMode);

        return oldInsurance;
      }
    };
  }
  
  @BusinessMethodDescriptor(methodKey = "Replace_Insurance_by_Copy", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/Insurance/ReplaceByCopy")
  protected WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>> replaceByCopy() {
    return new WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>>("Replace_Insurance_by_Copy") {
      @Override
      protected AuditedEntity<?> doProcess(AuditedEntity<?> entity) {
      	Insurance newInsurance = (Insurance) entity;
      	// The old insurance is loaded by the incoming id before that id is cleared below; it
      	// receives the incoming state and is what the operation returns.
      	Insurance oldInsurance = insuranceManager.findInsuranceEagerly(newInsurance.getId());
      	
      	oldInsurance.setState(newInsurance.getState());
      	
      	// Clearing the id, last transition and state turns the incoming entity into a new
      	// insurance, which the "create" transition then starts and finishes.
      	newInsurance.setId(null);
      	newInsurance.setLastTransition(null);
      	newInsurance.setState(null);
      	

      	StateMachineTransition createTrans = stateMachineManager.getStateMachine(newInsurance, null).getTransition("create");
      	StateMachineTransitionInstance transInst = stateMachineManager.startTransition(newInsurance, createTrans.getStateMachineEntityId(), createTrans.getId(), getExecutionContext().getTransitionExecutionContext(), false);
      	stateMachineManager.finishTransition(transInst, getExecutionContext().getTransitionExecutionContext());

        return oldInsurance;
      }
    };
  }
  
  
  @BusinessMethodDescriptor(methodKey = "TerminateInsurancePartnerRoles", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/Insurance/TerminateInsurancePartnerRoles")
  WebdpOperationMethod<Insurance, Insurance> TerminateInsurancePartnerRoles() {
    return new WebdpOperationMethod<Insurance, Insurance>("TerminateInsurancePartnerRoles") {
      private static final long serialVersionUID = 1L;

      /**
       * terminate the partner roles of the insurance
       * @param entity
       */
      protected Insurance doProcess(Insurance entity) {
        // Delegates to the partner role manager and returns the same entity.
        EJBHelper.getInstance().getEjb(PartnerRoleManager.class).terminatePartnerRoles(entity, getExecutionContext());
        
        return entity;
      }
    };
  }
  
  @BusinessMethodDescriptor(methodKey = "ReActivateInsurancePartnerRoles", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/Insurance/ReActivateInsurancePartnerRoles")
  WebdpOperationMethod<Insurance, Insurance> ReActivateInsurancePartnerRoles() {
    return new WebdpOperationMethod<Insurance, Insurance>("ReActivateInsurancePartnerRoles") {
      private static final long serialVersionUID = 1L;

      /**
       * reactivate the partner roles of the insurance
       * @param entity
       */
      protected Insurance doProcess(Insurance entity) {
        // Delegates to the partner role manager to reactivate the partner roles and returns the
        // same entity.
        EJBHelper.getInstance().getEjb(PartnerRoleManager.class).reActivatePartnerRoles(entity, getExecutionContext());
        
        return entity;
      }
    };
  }
  
}
