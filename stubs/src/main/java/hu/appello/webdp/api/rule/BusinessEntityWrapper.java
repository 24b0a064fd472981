/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.rule;

import java.io.Serializable;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.EntityInfo;

/** The fact a rule gets about an entity being saved: the entity and its entity info. */
public class BusinessEntityWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BusinessEntityHolder<?> mainEntity;
    private final EntityInfo entityInfo;

    public BusinessEntityWrapper(BusinessEntityHolder<?> mainEntity, EntityInfo entityInfo) {
        this.mainEntity = mainEntity;
        this.entityInfo = entityInfo;
    }

    public BusinessEntityHolder<?> getMainEntity() {
        return mainEntity;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }
}
