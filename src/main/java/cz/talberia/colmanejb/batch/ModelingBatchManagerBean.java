/*
 * Recalculates one modeling entity per call. It loads the entity by id, has ModelingManager update
 * the elements connected to it, marks it with the RECALCULATED processing flag and saves it. Both
 * the update and the save use the execution context passed in by the caller.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.batch.ModelingBatchManager;
import cz.talberia.colmanapi.modeling.ModelingManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ModelingBatchManagerBean extends CSBatchManagerBean implements ModelingBatchManager {

    @EJB
    private ModelingManager modelingManager;

    public void doModelingRecalcProcessTask(Long modelingId, MethodExecutionContext methodExecutionContext) {
        ModelingEntity modelingEntity = find(ModelingEntity.class, modelingId);
        modelingManager.updateConnectedElement(modelingEntity, methodExecutionContext);
        addProcessingFlag("RECALCULATED", modelingEntity);
        this.save((AuditedEntity) modelingEntity, methodExecutionContext);
    }

}
