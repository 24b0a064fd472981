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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

import java.util.ArrayList;
import java.util.List;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntity;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.model.statemachine.config.TransitionConfiguration;

/**
 * A transition of a state machine, id {@code <machine id>/<reference name>}: from a state (none for
 * the initial transition) to a state, with the functions run when it finishes.
 */
@Entity
@Table(name = "WDP_TRANSITION")
@WebdpModule("wdp")
public class StateMachineTransition extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "STATE_MACHINE_ID")
    private DefaultStateMachine stateMachine;

    @Column(name = "FROM_STATE")
    private String fromState;

    @Column(name = "TO_STATE")
    private String toState;

    @OneToMany(mappedBy = "transition", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy("orderNo")
    private List<Function> postFunctions = new ArrayList<>();

    public DefaultStateMachine getStateMachine() {
        return stateMachine;
    }

    public void setStateMachine(DefaultStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    public String getStateMachineEntityId() {
        return stateMachine == null ? null : stateMachine.getId();
    }

    public String getFromState() {
        return fromState;
    }

    public void setFromState(String fromState) {
        this.fromState = fromState;
    }

    public String getToState() {
        return toState;
    }

    public void setToState(String toState) {
        this.toState = toState;
    }

    /** The state the transition leads to. */
    public StateNode getFinalNode() {
        return new StateNode(toState);
    }

    public TransitionConfiguration getConfiguration() {
        return new TransitionConfiguration(postFunctions);
    }
}
