/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine;

import java.io.Serializable;

import hu.appello.webdp.model.common.BusinessEntityHolder;

/** A transition started on one entity: which machine and transition, by whom, with what entity info. */
public class StateMachineTransitionInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private BusinessEntityHolder<?> entity;
    private String stateMachineEntityId;
    private String transitionId;
    private Long userId;
    private EntityInfo entityInfo;
    private Long eventId;
    private boolean composite;
    private boolean documentOnTransition;

    public StateMachineTransitionInstance() {
    }

    public StateMachineTransitionInstance(BusinessEntityHolder<?> entity, String stateMachineEntityId, String transitionId, Long userId) {
        this.entity = entity;
        this.stateMachineEntityId = stateMachineEntityId;
        this.transitionId = transitionId;
        this.userId = userId;
    }

    public BusinessEntityHolder<?> getEntity() {
        return entity;
    }

    public void setEntity(BusinessEntityHolder<?> entity) {
        this.entity = entity;
    }

    public String getStateMachineEntityId() {
        return stateMachineEntityId;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public Long getUserId() {
        return userId;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /** True when the entity is saved as a composite part of its owner. */
    public boolean isComposite() {
        return composite;
    }

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public boolean isDocumentOnTransition() {
        return documentOnTransition;
    }

    public void setDocumentOnTransition(boolean documentOnTransition) {
        this.documentOnTransition = documentOnTransition;
    }
}
