/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

import java.util.ArrayList;
import java.util.List;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntity;

/**
 * A state machine stored as a row, for the entities of one business entity descriptor. The machine
 * without a descriptor is the default one, for entities that have no machine of their own: it
 * creates them in {@link Status#CREATED}.
 */
@Entity
@Table(name = "WDP_STATE_MACHINE")
@WebdpModule("wdp")
public class DefaultStateMachine extends ModuleSpecificEntity implements StateMachine {

    private static final long serialVersionUID = 1L;

    /** The states of the default state machine. */
    public enum Status {
        CREATED, DELETED
    }

    @Column(name = "BUSINESS_ENTITY_DESC_ID")
    private String entityDescriptorId;

    @OneToMany(mappedBy = "stateMachine", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy("referenceName")
    private List<StateMachineTransition> transitions = new ArrayList<>();

    /** The descriptor id of the entities the machine is for; null for the default machine. */
    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    public void setEntityDescriptorId(String entityDescriptorId) {
        this.entityDescriptorId = entityDescriptorId;
    }

    @Override
    public String getStatMachineEntityId() {
        return getId();
    }

    @Override
    public List<StateMachineTransition> getTransitions() {
        return transitions;
    }

    @Override
    public StateMachineTransition getTransition(String transition) {
        for (StateMachineTransition t : transitions) {
            if (t.getReferenceName().equals(transition) || t.getId().equals(transition)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public StateMachineTransition getInitialTransition() {
        for (StateMachineTransition t : transitions) {
            if (t.getFromState() == null) {
                return t;
            }
        }
        return null;
    }
}
