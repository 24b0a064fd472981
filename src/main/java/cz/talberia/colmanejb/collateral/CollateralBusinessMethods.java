/*
 * Provides the Collateral operations that the webdp framework discovers through the annotations
 * here; each factory method returns an anonymous operation object whose doProcess handles a single
 * call. Most operations hand their work to the CollateralManager, CollateralAssetManager,
 * ModelingManager or PartnerManager EJBs obtained from EJBHelper. Save is the largest: it copies
 * editable flags onto the stored collateral, resets or rebuilds syndication data, persists along a
 * path chosen by the state-machine transition and end-of-day mode, and then deletes duplicate
 * collateral providers. The activation and cluster-update post-functions do nothing in end-of-day
 * mode.
 */
package cz.talberia.colmanejb.collateral;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BusinessMethodContainer(businessEntityClass = Collateral.class)
public class CollateralBusinessMethods {

    /**
     * These EJB references are resolved once, when this container is constructed, and are shared
     * by every operation object it creates.
     */
    protected final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
    protected final CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);
    protected final CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
    /**
     * Static and shared by all instances; the pattern gives day, month and four-digit year
     * separated by dots.
     */
    public static ConcurrentSimpleDateFormat dateFormat = new ConcurrentSimpleDateFormat("dd.MM.yyyy");
	private final static Logger logger = LoggerFactory.getLogger(CollateralBusinessMethods.class);

    @BusinessMethodDescriptor(
            methodKey = "createEvaulationforCollateralActivationPostFunction",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/createEvaulationPostFunction"
    )
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Void, Collateral> createEvaulationforCollateralActivationPostFunction() {
        // The Void output type means callers get no result; the asset manager builds the
        // evaluation as a side effect.
        return new WebdpOperationMethod<Void, Collateral>("createEvaulationforCollateralActivationPostFunction") {

            @Override
            protected Void doProcess(Collateral input) {
            	// The asset manager is looked up on every call instead of being held in a field
            	// like the other managers.
            	CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
                collateralAssetManager.createEvaulationforCollateralActivation(input, getExecutionContext());
                return null;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> save() {
        // BaseSaveMethod splits saving into doProcess for preparation, doSave for persistence and
        // afterSave for cleanup; only the overrides below are shown.
        return new BaseSaveMethod<Collateral, Collateral>("saveBusinessEntityMethod") {
            @Override
            protected Collateral doProcess(Collateral entity) {
				// Work continues on the stored instance loaded by id. Of the incoming entity, only
				// the current modeling and the termination and transition flags are copied across.
				Collateral collateral = crudManager.find(Collateral.class, entity.getId());
                collateral.setCurrentModeling(entity.getCurrentModeling());
                collateral.setEnableTermination(entity.getEnableTermination());
                collateral.setEnableTransition(entity.getEnableTransition());
				// The syndication test reads the stored value, so a null counts the same as false:
				// partners, agent and percentage are all cleared and the CS-is-agent flag is set
				// to false.
				if (!Boolean.TRUE.equals(collateral.getSyndicatedLoan())) {
					collateral.getSyndicationPartners().clear();
					collateral.setSyndicationAgent(null);
					collateral.setSyndicateCSPercentage(null);
					collateral.setSyndicatedCSIsAgent(false);
				} else {
					// The partner list is rebuilt from the agent only when CS-is-agent is
					// explicitly FALSE; a null or TRUE flag leaves the existing partners in place.
					if (Boolean.FALSE.equals(collateral.getSyndicatedCSIsAgent())) {
						collateral.getSyndicationPartners().clear();
						PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
						partnerManager.actualizeSyndicationPartner(collateral.getSyndicationAgent(), collateral);
					}
				}
                return super.doProcess(collateral);
            }

            @Override
            protected Collateral doSave(Collateral collateral) {
                // The two listed transitions take a short path that saves without changing the
                // allocation cluster. For example, with transition id "activated-to-terminated"
                // the suffix test also matches, so synchronization is switched off first;
                // "preactivated-to-activated-auto" skips that step.
                if(Lists.newArrayList("preactivated-to-activated-auto", "activated-to-terminated").contains(getExecutionContext().getTransitionExecutionContext().getTransitionId())){
                    if(getExecutionContext().getTransitionExecutionContext().getTransitionId().endsWith("-to-terminated")){
                        collateralManager.setSynchronizationCollateralToFalse(collateral, getExecutionContext());
                    }
					return collateralManager.saveWithoutChangeAllocationCluster(collateral, getExecutionContext());
				} else {
					// Every other transition does a full save together with the current modeling,
					// followed by the extra steps below.
					collateral = collateralManager.save(collateral, collateral.getCurrentModeling(), getExecutionContext());
                    ModelingEntity savedModelingEntity = null;
                    // The modeling copy and both flag values are captured before merge and set
                    // again on the merged instance, so the returned object keeps them.
                    if (collateral.getId() != null) {
                        if (collateral.getCurrentModeling() != null) {
                            savedModelingEntity = EJBHelper.getInstance().getEjb(BusinessEntityManager.class).copyEntity(collateral.getCurrentModeling());
                        }
                        // Calling booleanValue() means both flags must be non-null at this point,
                        // or a NullPointerException is thrown.
                        Boolean enableTransition = new Boolean(collateral.getEnableTransition().booleanValue());
                        Boolean enableTermination = new Boolean(collateral.getEnableTermination().booleanValue());
                        collateral = getCrudManager().getEntityManager().merge(collateral);
                        collateral.setCurrentModeling(savedModelingEntity);
                        collateral.setEnableTransition(enableTransition);
                        collateral.setEnableTermination(enableTermination);
                    }
					// End-of-day mode is read from the thread-local context. In that mode a plain
					// CRUD save is done; otherwise the asset manager refreshes the collateral's
					// assets and saves.
					MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
					if (ctx != null && ctx instanceof CSMethodExecutionContext
						&& ((CSMethodExecutionContext)ctx).isEodMode()) {
						getCrudManager().save(collateral, ctx);
					} else {
						CollateralAssetManager assetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
						assetManager.refreshAssetWithSave(collateral, collateral.getCurrentModeling(), getExecutionContext());
					}
					// Flushing first writes out pending changes; the entity is then loaded again
					// and refreshed so the returned collateral shows what the database now holds.
					getCrudManager().getEntityManager().flush();
					collateral = getCrudManager().find(Collateral.class, collateral.getId());

					getCrudManager().getEntityManager().refresh(collateral);
					return collateral;
				}

            }

            @Override
            protected void afterSave(Collateral entity) {
                // The entity is merged into the persistence context before the base afterSave
                // runs.
                super.afterSave(getCrudManager().getEntityManager().merge(entity));

                PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
                // Providers are processed in the order the manager returns them, so the first of
                // each partner pair is kept. Example: A(p1,s1), B(p2,s1), C(p1,s1) keeps A and B
                // and deletes C.
                List<CollateralProvider> collateralProviderList = collateralManager.getCollateralProvidersByCollateral(entity.getId());
                List<CollateralProvider> checkedCollateralProviderList = Lists.newArrayList();

                // delete providers whose partner pair was already seen; only the first one is kept
                nextProvider:
                for(Iterator<CollateralProvider> itCollateralProvider = collateralProviderList.iterator(); itCollateralProvider.hasNext(); ){
                    CollateralProvider collateralProvider = itCollateralProvider.next();
                    for (CollateralProvider checkedCollateralProvider : checkedCollateralProviderList) {
                        if (
                                partnerComparator.equals(collateralProvider.getPartner(), checkedCollateralProvider.getPartner())
                                && partnerComparator.equals(collateralProvider.getSjmPartner(), checkedCollateralProvider.getSjmPartner())
                                ){
                            // The provider is unlinked from the collateral before deletion.
                            // Removing it through the iterator rather than the list keeps the loop
                            // valid.
                            collateralProvider.setCollateral(null);
                            itCollateralProvider.remove();
                            crudManager.delete(collateralProvider, getExecutionContext());
                            // The labelled continue jumps to the next outer provider, so a deleted
                            // duplicate is never added to the checked list.
                            continue nextProvider;
                        }
                    }

                    // Each provider is compared with every one kept so far, which makes the check
                    // quadratic in the number of providers.
                    checkedCollateralProviderList.add(collateralProvider);
                }
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "collateralActivationPostFunction",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/activationPostFunction"
    )
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> collateralActivationPostFunction() {
        return new WebdpOperationMethod<Collateral, Collateral>("collateralActivationPostFunction") {

            @Override
            protected Collateral doProcess(Collateral input) {
				// In end-of-day mode, as set on the transition context, the input is returned
				// untouched and no models are activated.
				TransitionExecutionContext ctx = getExecutionContext().getTransitionExecutionContext();
				if (ctx instanceof CSTransitionExecutionContextImpl
					&& ((CSTransitionExecutionContextImpl)ctx).isEodMode()) {
					return input;
				}
                ModelingEntity modelingEntity = input.getCurrentModeling();
                ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
                // The collateral's own modeling is activated first, then each related modeling.
                // The related ones use the thread-local context rather than this operation's
                // context.
                modelingManager.activateModel(modelingEntity, getExecutionContext());
                // The cast assumes Collateral implements AttachableToModel; if it does not, a
                // ClassCastException is thrown.
                for(ModelingEntity relatedModeling : modelingManager.getRelatedModelings((AttachableToModel) input)){
                    modelingManager.activateModel(relatedModeling, MethodExecutionContextTreadLocal.get());
                }
                return input;
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "collateralSynchronizationPostFunction",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/collateralSynchronizationPostFunction"
    )
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> collateralSynchronizationPostFunction() {
        return new WebdpOperationMethod<Collateral, Collateral>("collateralSynchronizationPostFunction") {
            @Override
            protected Collateral doProcess(Collateral entity) {
                // Synchronization is done entirely by the manager, and the same input instance is
                // returned.
                collateralManager.synchronizeCollaterals(entity, getExecutionContext());
                return entity;
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/80")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Void, Collateral> delete() {
        return new WebdpOperationMethod<Void, Collateral>("deleteBusinessEntityMethod") {

            @Override
            protected Void doProcess(Collateral collateral) {
                ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
                // Related modelings are gathered while the collateral still exists, before it is
                // deleted.
                List<ModelingEntity> relatedModelings = modelingManager.getRelatedModelings((AttachableToModel) collateral);
                collateralManager.delete(collateral, getExecutionContext());
                // The flush writes the deletion before the related models are reactivated. Passing
                // them through a HashSet drops duplicate entries.
                crudManager.getEntityManager().flush();
                modelingManager.activateModels(Sets.newHashSet(relatedModelings), getExecutionContext());
                return null;
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "reactivateCollateral",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/reactivateCollateral")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> reactivateCollateral() {
        return new WebdpOperationMethod<Collateral, Collateral>("reactivateCollateral") {

            @Override
            protected Collateral doProcess(Collateral collateral) {
                // A fresh manager lookup is used here instead of the collateralManager field;
                // whatever the manager returns becomes the operation's result.
                return EJBHelper.getInstance().getEjb(CollateralManager.class).reactivateCollateral(collateral, getExecutionContext());
            }

        };
    }


    @BusinessMethodDescriptor(
            methodKey = "replaceAndDefineClusters",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/replaceAndDefineClusters")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> replaceAndDefineClusters() {
        return new WebdpOperationMethod<Collateral, Collateral>("replaceAndDefineClusters") {
            @Override
            protected Collateral doProcess(Collateral input) {
                // Both the collateral and its asset are set to approval state "legal" and saved
                // before the clusters are replaced.
                input.setApprovalState("legal");
                crudManager.save((AuditedEntity) input, getExecutionContext());
                input.getCollateralAsset().setApprovalState("legal");
                crudManager.save((AuditedEntity) input.getCollateralAsset(), getExecutionContext());
                collateralManager.replaceAndDefineClusters(input, getExecutionContext());
                // After cluster replacement, the collateral is loaded again by id, and the input's
                // current modeling is copied onto it before it is returned.
                Collateral collateral = crudManager.find(Collateral.class, input.getId());
                collateral.setCurrentModeling(input.getCurrentModeling());
                return collateral;
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "releaseCollateralAsset",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/releaseCollateralAsset")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> releaseCollateralAsset() {
        return new WebdpOperationMethod<Collateral, Collateral>("releaseCollateralAsset") {
            @Override
            protected Collateral doProcess(Collateral input) {
                logger.info("releaseCollateralAsset");
                // The state from before the transition comes from the transition context and is
                // cast to Collateral. The manager receives both the old and the new versions.
                BusinessEntityHolder entityBeforeSave = getExecutionContext().getTransitionExecutionContext().getEntityBeforeSave();
                collateralManager.releaseCollateralAsset(input, (Collateral) entityBeforeSave, getExecutionContext());
                return input;
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "activateTerminationPostFunction",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/activateTerminationPostFunction")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> activateTerminationPostFunction() {
        return new WebdpOperationMethod<Collateral, Collateral>("activateTerminationPostFunction") {
            @Override
            protected Collateral doProcess(Collateral input) {
                logger.info("activateTerminationPostFunction");
                ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
                // The termination is activated by the modeling manager; the input is returned as
                // is.
                modelingManager.activateTermination(input, getExecutionContext());
                return input;
            }
        };
    }


    @BusinessMethodDescriptor(
            methodKey = "updateClusters",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/updateClusters")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> updateClusters() {
        return new WebdpOperationMethod<Collateral, Collateral>("updateClusters") {
            @Override
            protected Collateral doProcess(Collateral input) {
				// End-of-day mode is detected the same way as in save, through the thread-local
				// context; a null context fails the instanceof test and counts as normal mode.
				MethodExecutionContext csctx = MethodExecutionContextTreadLocal.get();
				boolean eodMode = (csctx instanceof CSMethodExecutionContext)
						&& ((CSMethodExecutionContext)csctx).isEodMode();
				if (eodMode) {
					return input;
				}
                logger.info("updateClusters");
                // Outside end-of-day mode, the manager updates clusters for the termination; the
                // input is still what gets returned.
                EJBHelper.getInstance().getEjb(CollateralManager.class).updateClustersOnTermination(input, getExecutionContext());
                return input;
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "sendNotifOnCollTerminationPostFunction",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/sendNotifOnCollTerminationPostFunction")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> sendNotifOnCollTerminationPostFunction() {
        return new WebdpOperationMethod<Collateral, Collateral>("sendNotifOnCollTerminationPostFunction") {
            @Override
            protected Collateral doProcess(Collateral input) {
                logger.info("sendNotifOnCollTerminationPostFunction");
                // The valid-to date is set to the batch system date before the notification is
                // sent. The operation returns the manager's result, not necessarily the input
                // instance.
                input.setValidTo(batchManager.getSystemDate());
                return collateralManager.sendNotifOnTermination(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "terminateOtherAgreements",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/terminateOtherAgreements")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> terminateOtherAgreement() {
        return new WebdpOperationMethod<Collateral, Collateral>("terminateOtherAgreements") {

            @Override
            protected Collateral doProcess(Collateral collateral) {
                // The termination result is ignored and the input collateral is returned.
                EJBHelper.getInstance().getEjb(CollateralManager.class).terminateOtherAgreements(collateral, getExecutionContext());
                return collateral;
            }

        };
    }

    @BusinessMethodDescriptor(
            methodKey = "reactivateOtherAgreements",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/reactivateOtherAgreements")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> reactivateOtherAgreement() {
        return new WebdpOperationMethod<Collateral, Collateral>("reactivateOtherAgreements") {

            @Override
            protected Collateral doProcess(Collateral collateral) {
                // As with termination, whatever the manager does is a side effect, and the input
                // collateral is returned.
                EJBHelper.getInstance().getEjb(CollateralManager.class).reactivateOtherAgreements(collateral, getExecutionContext());
                return collateral;
            }

        };
    }



    @BusinessMethodDescriptor(
            methodKey = "calculateApprovalState",
            type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/calculateApprovalState")
    @SuppressWarnings({"serial", "unused"})
	WebdpOperationMethod<Collateral, Collateral> calculateApprovalState() {
        return new WebdpOperationMethod<Collateral, Collateral>("calculateApprovalState") {

            @Override
            protected Collateral doProcess(Collateral input) {
                // The asset's approval state is recalculated and only the asset is saved; the
                // collateral itself is not saved by this operation.
                CollateralAssetManager assetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
                input.getCollateralAsset().setApprovalState(assetManager.calculateApprovalState(input.getCollateralAsset()));
                crudManager.save((AuditedEntity) input.getCollateralAsset(), getExecutionContext());
                return input;
            }
        };
    }
}
