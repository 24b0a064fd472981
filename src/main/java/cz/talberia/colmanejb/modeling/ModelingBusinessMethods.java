package cz.talberia.colmanejb.modeling;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.util.ApprovalStateUtil;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

import java.util.Set;

import javax.persistence.EntityManager;

import org.graphstream.graph.Node;
import org.slf4j.MDC;

/**
 * Each method returns an operation keyed by its methodKey. Every operation returns the entity it
 * was given, except save, which returns the saved entity, and delete, which returns null.
 */
@BusinessMethodContainer(businessEntityClass = ModelingEntity.class)
public class ModelingBusinessMethods {

    /**
     * Approve/reject all Collaterals of ModelingEntity.
     *
     * @return Business method that is responsible for approving/rejecting all Collaterals of ModelingEntity.
     */
    @BusinessMethodDescriptor(methodKey = "approveCollaterals", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/approveCollaterals")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> approveCollaterals() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("approveCollaterals") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                EJBHelper.getInstance().getEjb(ModelingManager.class).approveCollaterals(m, getExecutionContext());
                return m;
            }
        };
    }

    /**
     * Run allocation algorithm/procedure.
     *
     * @return Business method - operation responsible for running the allocation algorithm.
     */
    @BusinessMethodDescriptor(methodKey = "runHeuristicAllocation", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/runHeuristicAlgorithm")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> runAllocation() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("runAllocation") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                EJBHelper.getInstance().getEjb(AllocationRunManager.class).runAllocation(m, getExecutionContext());
                return m;
            }
        };
    }

    /**
     * Synchronize change items and update the connected elements of the model on the "create" transition.
     *
     * @return Business method - operation responsible for synchronizing change items.
     */
    @BusinessMethodDescriptor(methodKey = "synchronizeChangeItems", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/synchronizeChangeItems")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> synchronizeChangeItems() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("synchronizeChangeItems") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                // Only the "create" transition synchronizes; any other transition returns the
                // entity untouched. Change items are synchronized before the connected elements
                // are updated, in that order.
                if("create".equals(getExecutionContext().getTransitionExecutionContext().getTransitionId())) {
                    EJBHelper.getInstance().getEjb(ModelingManager.class).synchronizeChangeItems(m, getExecutionContext());
                    EJBHelper.getInstance().getEjb(ModelingManager.class).updateConnectedElement(m, getExecutionContext());
                }
                return m;
            }
        };
    }

    /**
     * Create snapshot of the state of allocation.
     *
     * @return Business method - operation responsible for snapshot creation.
     */
    @BusinessMethodDescriptor(methodKey = "createSnapshot", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/createSnapshot")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> createSnapshot() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("createSnapshot") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                EJBHelper.getInstance().getEjb(ModelingManager.class).createSnapshotByModelingEntity(m, getExecutionContext());
                return m;
            }
        };
    }

    /**
     * Create Modeling History for the state change of the model from CREATED to proposed.
     *
     * @return Business method - operation responsible for creating of modeling history of state change.
     */
    @BusinessMethodDescriptor(methodKey = "createModelingHistoryRequestForApprovalTransition", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/createModelingHistoryRequestForApprovalTransition")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> createModelingHistoryRequestForApprovalTransition() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("createModelingHistoryRequestForApprovalTransition") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                // The message names fixed states instead of reading them from the entity. The user
                // comes from the logging context and is null if "userName" was never set there.
                EJBHelper.getInstance().getEjb(ModelingManager.class).createModelingHistory(ModelingHistory.ActionTypes.MODEL_STATUS_CHANGE, ModelingHistory.EntityTypes.MODEL, MDC.get("userName"), "The state was changed from: " + ModelingEntity.State.CREATED.name() + " to: " + ModelingEntity.State.proposed.name() + " for model: " + m.getModelName(), m, getExecutionContext());
                return m;
            }
        };
    }

    /**
     * Create Modeling History for the state change of the model from proposed to approved.
     *
     * @return Business method - operation responsible for creating of modeling history of state change.
     */
    @BusinessMethodDescriptor(methodKey = "createModelingHistoryApproveTransition", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/createModelingHistoryApproveTransition")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> createModelingHistoryApproveTransition() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("createModelingHistoryApproveTransition") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                // Uses the same fixed-state message as the request-for-approval history, here for
                // the proposed to approved step.
                EJBHelper.getInstance().getEjb(ModelingManager.class).createModelingHistory(ModelingHistory.ActionTypes.MODEL_STATUS_CHANGE, ModelingHistory.EntityTypes.MODEL, MDC.get("userName"), "The state was changed from: " + ModelingEntity.State.proposed.name() + " to: " + ModelingEntity.State.approved.name() + " for model: " + m.getModelName(), m, getExecutionContext());
                return m;
            }
        };
    }

    /**
     * Calculate approval state of change items of model
     *
     * @return Business method - operation responsible for calculation of approval state.
     */
    @BusinessMethodDescriptor(methodKey = "calculateApprovalState", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/calculateApprovalState")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> calculateApprovalState() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("calculateApprovalState") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                AllocationGraph ag = EJBHelper.getInstance().getEjb(ModelingManager.class).modelingEntityToGraph(m, false);
                ag.removeDeletedElements();
                // Pending changes are flushed to the database before the approval state is
                // calculated from the graph.
                EJBHelper.getInstance().getEjb(CrudManager.class).getEntityManager().flush();
                ApprovalStateUtil.calculateApprovalState(ag, getExecutionContext());
                return m;
            }
        };
    }

    /**
     * Reset modeled values of the model after activation
     *
     * @return Business method - operation responsible for reset of modeled values.
     */
    @BusinessMethodDescriptor(methodKey = "resetModeledValuesAfterActivation", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/resetModeledValuesAfterActivation")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> resetModeledValuesAfterActivation() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("resetModeledValuesAfterActivation") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity me) {
                EJBHelper.getInstance().getEjb(ModelingManager.class).resetModeledValues(me);
                return me;
            }
        };
    }

    /**
     * Save business entity of the entity in modeling view.
     *
     * @return Business method - operation responsible for saving of data.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> save() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("save") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity me) {
                // An entity that already has an id is saved as it is.
                if(me.getId() != null) {
                    return EJBHelper.getInstance().getEjb(CrudManager.class).save(me, getExecutionContext());
                } else {
                    // A new entity is saved together with its selected change item. The flag is
                    // true only on the "create" transition. The transition id is dereferenced
                    // directly here, so it must not be null.
                    ModelingEntity result = EJBHelper.getInstance().getEjb(ModelingManager.class).saveModelWithSelectedChangeItem(me,getExecutionContext().getTransitionExecutionContext().getTransitionId().equals("create"), getExecutionContext());
                    return result;
                }
            }
        };
    }

    /**
     * Delete business entity of the entity in modeling view.
     *
     * @return Business method - operation responsible for deleting of data.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/delete")
    WebdpOperationMethod<ModelingEntity, ModelingEntity> delete() {
        return new WebdpOperationMethod<ModelingEntity, ModelingEntity>("delete") {
            @Override
            protected ModelingEntity doProcess(ModelingEntity m) {
                ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
                CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                EntityManager entityManager = crudManager.getEntityManager();
                Long modelingId = m.getId();
                m = crudManager.find(ModelingEntity.class, modelingId);
                // The state before this transition decides the path, not the state of the entity
                // reloaded above.
                ModelingEntity oldModel = (ModelingEntity) getExecutionContext().getTransitionExecutionContext().getEntityBeforeSave();

                // store the partner id, because this method returns null instead of the entity
                getExecutionContext().getEntityInfo().getCustomParameters().put("partnerId", m.getPartner().getId());

                // The graph is built before anything is deleted, so its nodes still list every
                // element the model touched. The cleanup, the refresh loop and the collateral loop
                // below all rely on this snapshot.
                AllocationGraph ag = modelingManager.modelingEntityToGraph(m, false);
                ag.removeDeletedElements();
                // Any state other than CREATED and proposed skips both branches, but the cleanup
                // below still runs.
                if (DefaultStateMachine.Status.CREATED.name().equals(oldModel.getState())) {
                    // CREATED model - just delete it
                    modelingManager.delete(m, getExecutionContext());
                } else if ("proposed".equals(oldModel.getState())) {
                    // PROPOSED model
                    Set<ModelingEntity> relatedModelings = modelingManager.discardProposedModel(m, getExecutionContext());
                    // Each related model is flushed, found and refreshed before
                    // updateConnectedElement. This way it sees the changes from discarding and
                    // from earlier passes of this loop.
                    for (ModelingEntity relatedModeling : relatedModelings) {
                        // refresh and update models affected by discarding the proposed model
                        entityManager.flush();
                        ModelingEntity refreshedModel = entityManager.find(ModelingEntity.class, relatedModeling.getId());
                        // A related model that no longer exists is skipped.
                        if (refreshedModel != null) {
                            entityManager.refresh(refreshedModel);
                            modelingManager.updateConnectedElement(refreshedModel, getExecutionContext());
                        }
                    }
                }
                entityManager.flush();

                // delete all elements which need to be removed
                modelingManager.removeNotReferredElements(modelingId, ag, getExecutionContext());
                // Flush then clear detaches every entity, so the loops below must re-find each
                // graph element and collateral instead of using the instances held by the graph.
                entityManager.flush();
                entityManager.clear();

                // refresh graph - all items which are not deleted
                for (Node node : ag) {
                    AttachableToModel element = node.getAttribute("graphElementData");
                    // Gives null when the element was removed by removeNotReferredElements. Its
                    // node then keeps the old detached data.
                    element = crudManager.find(element.getJpaClass(), element.getId());
                    if (element != null && crudManager.getEntityManager().contains(element)) {
                        crudManager.getEntityManager().refresh(element);
                        node.setAttribute("graphElementData", element);
                    }
                }

                // unmark all collaterals which are no longer in any model
                for (Collateral collateral : ag.getCollaterals()) {
                    collateral = crudManager.find(Collateral.class, collateral.getId());
                    // A collateral is unmarked only when no model refers to it any more.
                    // Collaterals that no longer exist are skipped.
                    if (collateral != null && modelingManager.getRelatedModelings(collateral).isEmpty()) {
                        collateral.setMarkedForTermination(false);
                        crudManager.save(collateral, getExecutionContext());
                    }
                }

                // Pending saves are flushed and the context is cleared again, so the approval
                // state is calculated from persisted data.
                entityManager.flush();
                entityManager.clear();
                ApprovalStateUtil.calculateApprovalState(ag, getExecutionContext());
                // m is detached at this point; only its partner is read.
                modelingManager.resetModeledValuesOfPartner(m.getPartner());
                return null;
            }
        };
    }
}
